package com.solvalio.viewer.color;

import java.awt.Color;

/**
 * The DeviceRGB color space: red, green and blue, each 0 to 1
 */
public class DeviceRGB extends ColorSpace {
	private static final DeviceRGB instance = new DeviceRGB();

	/**
	 * Get the shared instance
	 * 
	 * @return the DeviceRGB color space
	 */
	public static ColorSpace getInstance() {
		return instance;
	}

	protected DeviceRGB() {
	}

	public Color toDeviceColor(float[] components) {
		return new Color(component(components, 0), component(components, 1), component(components, 2));
	}

	public int getNumComponents() {
		return 3;
	}

	public void toRGB(int[] pixels) {
		for (int i = 0; i < pixels.length; i++)
			pixels[i] |= 0xff000000;
	}
}
