package com.solvalio.viewer.color;

import java.awt.Color;

/**
 * An Indexed color space: one component, an index into a table of colors in a base space
 */
public class IndexedColorSpace extends ColorSpace {
	private final ColorSpace base;
	private final int hival;
	private final int[] table;

	/**
	 * Constructor
	 * 
	 * @param base
	 *            the base space
	 * @param hival
	 *            the highest index
	 * @param lookup
	 *            the table: for each index, the base components as bytes
	 */
	public IndexedColorSpace(ColorSpace base, int hival, byte[] lookup) {
		this.base = base;
		this.hival = Math.max(0, Math.min(255, hival));
		int m = base.getNumComponents();
		table = new int[this.hival + 1];
		for (int i = 0; i <= this.hival; i++) {
			int p = 0;
			for (int k = 0; k < m; k++) {
				int at = i * m + k;
				p = (p << 8) | (at < lookup.length ? lookup[at] & 0xff : 0);
			}
			table[i] = p;
		}
		base.toRGB(table);
	}

	public float[] getDefaultDecode(int bitsPerComponent) {
		return new float[] { 0, (1 << bitsPerComponent) - 1 };
	}

	public int toRGB(float[] c) {
		int index = Math.round(c != null && c.length > 0 ? c[0] : 0);
		return table[Math.max(0, Math.min(hival, index))];
	}

	public Color toDeviceColor(float[] c) {
		return new Color(toRGB(c));
	}

	public void toRGB(int[] pixels) {
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = table[Math.min(hival, pixels[i] & 0xff)];
	}
}
