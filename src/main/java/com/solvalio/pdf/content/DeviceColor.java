package com.solvalio.pdf.content;

import java.awt.Color;
import java.awt.Paint;

/**
 * A device RGB color
 */
public class DeviceColor extends Paint2 {
	protected Color color;

	/**
	 * Constructor
	 * 
	 * @param r
	 *            red, 0 to 1
	 * @param g
	 *            green, 0 to 1
	 * @param b
	 *            blue, 0 to 1
	 */
	public DeviceColor(float r, float g, float b) {
		// Components outside 0..1 are clamped rather than rejected.
		this(new Color(clamp(r), clamp(g), clamp(b)));
	}

	/**
	 * Constructor
	 * 
	 * @param color
	 *            the color
	 */
	public DeviceColor(Color color) {
		this.color = color;
	}

	private static float clamp(float value) {
		return Math.max(0f, Math.min(1f, value));
	}

	/**
	 * Get the color
	 * 
	 * @return the Color
	 */
	public Color getColor() {
		return color;
	}

	@Override
	public Paint getPaint() {
		return color;
	}
}
