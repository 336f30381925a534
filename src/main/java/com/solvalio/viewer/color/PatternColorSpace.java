package com.solvalio.viewer.color;

import java.awt.Color;

/**
 * The Pattern color space. Colors in it are patterns set by name; for uncolored tiling patterns
 * the components are in the underlying space.
 */
public class PatternColorSpace extends ColorSpace {
	private final ColorSpace underlying;

	/**
	 * Constructor
	 * 
	 * @param underlying
	 *            the space of the color of an uncolored pattern, or null
	 */
	public PatternColorSpace(ColorSpace underlying) {
		this.underlying = underlying;
	}

	/**
	 * Get the space of the color of an uncolored pattern
	 * 
	 * @return the space, or null
	 */
	public ColorSpace getUnderlying() {
		return underlying;
	}

	public int getNumComponents() {
		return underlying != null ? underlying.getNumComponents() : 0;
	}

	public Color toDeviceColor(float[] c) {
		return underlying != null ? underlying.toDeviceColor(c) : Color.black;
	}
}
