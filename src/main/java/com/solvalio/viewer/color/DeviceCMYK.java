package com.solvalio.viewer.color;

import java.awt.Color;

/**
 * The DeviceCMYK color space: cyan, magenta, yellow and black, each 0 to 1. Colors are converted to
 * RGB by the simple complement formula of the PDF specification, with black removed from each
 * component: red = 1 - min(1, cyan + black), and so on.
 */
public class DeviceCMYK extends ColorSpace {
	private static final DeviceCMYK instance = new DeviceCMYK();

	/**
	 * Get the shared instance
	 * 
	 * @return the DeviceCMYK color space
	 */
	public static ColorSpace getInstance() {
		return instance;
	}

	protected DeviceCMYK() {
	}

	public Color toDeviceColor(float[] components) {
		float k = component(components, 3);
		float r = 1f - Math.min(1f, component(components, 0) + k);
		float g = 1f - Math.min(1f, component(components, 1) + k);
		float b = 1f - Math.min(1f, component(components, 2) + k);
		return new Color(r, g, b);
	}

	public int getNumComponents() {
		return 4;
	}

	public float[] getInitialColor() {
		return new float[] { 0, 0, 0, 1 };
	}

	public void toRGB(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int k = p & 0xff;
			int r = 255 - Math.min(255, ((p >>> 24) & 0xff) + k);
			int g = 255 - Math.min(255, ((p >>> 16) & 0xff) + k);
			int b = 255 - Math.min(255, ((p >>> 8) & 0xff) + k);
			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
	}
}
