package com.solvalio.scripting.util;

/**
 * Colours as field scripts set them.
 */
public class ColorUtil {

	/**
	 * @return the colour space script colours are given in: "DeviceRGB"
	 */
	public static Object getDefaultColor() {
		return "DeviceRGB"; //$NON-NLS-1$
	}
}
