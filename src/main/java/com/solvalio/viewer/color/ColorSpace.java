package com.solvalio.viewer.color;

import java.awt.Color;

/**
 * A PDF color space: turns the components of a color in the space into a device RGB color.
 */
public abstract class ColorSpace {
	/**
	 * Convert color components to a device color
	 * 
	 * @param components
	 *            the components, each 0 to 1
	 * @return the Color
	 */
	public abstract Color toDeviceColor(float[] components);

	/**
	 * Clamp a component to 0..1; a missing component counts as 0
	 * 
	 * @param components
	 *            the components
	 * @param index
	 *            the index of the component
	 * @return the clamped value
	 */
	protected static float component(float[] components, int index) {
		if (components == null || index >= components.length)
			return 0f;
		return Math.max(0f, Math.min(1f, components[index]));
	}
}
