package com.solvalio.viewer.color;

import java.awt.Color;

/**
 * The DeviceGray color space: one component, 0 black to 1 white
 */
public class DeviceGray extends ColorSpace {
	private static final DeviceGray instance = new DeviceGray();

	/**
	 * Get the shared instance
	 * 
	 * @return the DeviceGray color space
	 */
	public static ColorSpace getInstance() {
		return instance;
	}

	protected DeviceGray() {
	}

	public Color toDeviceColor(float[] components) {
		float g = component(components, 0);
		return new Color(g, g, g);
	}

	public void toRGB(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			int g = pixels[i] & 0xff;
			pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
		}
	}
}
