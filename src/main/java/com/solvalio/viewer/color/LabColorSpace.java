package com.solvalio.viewer.color;

import java.awt.Color;

/**
 * The CIE L*a*b* color space, with the range of a* and b*
 */
public class LabColorSpace extends ColorSpace {
	private static final java.awt.color.ColorSpace XYZ = java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_CIEXYZ);
	private static final float[] D50 = { 0.9642f, 1f, 0.8249f };

	private final float[] range;

	/**
	 * Constructor. Colors are taken relative to the white point of the space, so the white point
	 * itself is not needed.
	 * 
	 * @param range
	 *            the Range of a* and b*, or null for -100 to 100
	 */
	public LabColorSpace(float[] range) {
		this.range = range != null && range.length >= 4 ? range : new float[] { -100, 100, -100, 100 };
	}

	public int getNumComponents() {
		return 3;
	}

	public float[] getDefaultDecode(int bitsPerComponent) {
		return new float[] { 0, 100, range[0], range[1], range[2], range[3] };
	}

	public Color toDeviceColor(float[] c) {
		float l = c != null && c.length > 0 ? Math.max(0, Math.min(100, c[0])) : 0;
		float a = c != null && c.length > 1 ? Math.max(range[0], Math.min(range[1], c[1])) : 0;
		float b = c != null && c.length > 2 ? Math.max(range[2], Math.min(range[3], c[2])) : 0;
		double m = (l + 16) / 116.0;
		double x = inverse(m + a / 500.0);
		double y = inverse(m);
		double z = inverse(m - b / 200.0);
		// Relative to the white point, then expressed against the D50 white of the Java XYZ space.
		float[] xyz = { (float) (x * D50[0]), (float) (y * D50[1]), (float) (z * D50[2]) };
		float[] rgb = XYZ.toRGB(xyz);
		return new Color(clip(rgb[0]), clip(rgb[1]), clip(rgb[2]));
	}

	private static double inverse(double v) {
		return v > 6.0 / 29 ? v * v * v : 108.0 / 841 * (v - 4.0 / 29);
	}

	private static float clip(float v) {
		return Math.max(0f, Math.min(1f, v));
	}
}
