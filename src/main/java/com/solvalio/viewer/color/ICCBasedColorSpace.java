package com.solvalio.viewer.color;

import java.awt.Color;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * An ICCBased color space: colors are converted through the embedded ICC profile, or through the
 * alternate space when the profile cannot be read.
 */
public class ICCBasedColorSpace extends ColorSpace {
	private final int components;
	private final ICC_ColorSpace iccSpace;
	private final ColorSpace alternate;
	private final float[] range;
	private float[] lastComponents;
	private Color lastColor;

	/**
	 * Constructor
	 * 
	 * @param profile
	 *            the bytes of the ICC profile
	 * @param components
	 *            the number of components (N)
	 * @param alternate
	 *            the alternate space, used when the profile cannot be read
	 * @param range
	 *            the Range array, or null for 0 to 1
	 */
	public ICCBasedColorSpace(byte[] profile, int components, ColorSpace alternate, float[] range) {
		this.components = components;
		this.alternate = alternate;
		ICC_ColorSpace cs = null;
		try {
			cs = new ICC_ColorSpace(ICC_Profile.getInstance(profile));
			if (cs.getNumComponents() != components)
				cs = null;
		} catch (RuntimeException e) {
			cs = null;
		}
		this.iccSpace = cs;
		this.range = range;
	}

	public int getNumComponents() {
		return components;
	}

	public float[] getDefaultDecode(int bitsPerComponent) {
		return range != null && range.length >= 2 * components ? range.clone() : super.getDefaultDecode(bitsPerComponent);
	}

	public synchronized Color toDeviceColor(float[] c) {
		if (iccSpace == null)
			return alternate.toDeviceColor(c);
		if (lastColor != null && java.util.Arrays.equals(c, lastComponents))
			return lastColor;
		float[] in = new float[components];
		for (int i = 0; i < components; i++) {
			float v = c != null && i < c.length ? c[i] : 0;
			in[i] = Math.max(iccSpace.getMinValue(i), Math.min(iccSpace.getMaxValue(i), v));
		}
		float[] rgb = iccSpace.toRGB(in);
		lastComponents = c == null ? null : c.clone();
		lastColor = new Color(rgb[0], rgb[1], rgb[2]);
		return lastColor;
	}

	public void toRGB(int[] pixels) {
		if (iccSpace == null) {
			alternate.toRGB(pixels);
			return;
		}
		int n = components;
		ColorModel cm = new ComponentColorModel(iccSpace, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, pixels.length, 1, n, null);
		byte[] samples = new byte[pixels.length * n];
		for (int i = 0, j = 0; i < pixels.length; i++)
			for (int k = n - 1; k >= 0; k--)
				samples[j++] = (byte) (pixels[i] >>> (8 * k));
		raster.setDataElements(0, 0, pixels.length, 1, samples);
		BufferedImage src = new BufferedImage(cm, raster, false, null);
		BufferedImage dst = new BufferedImage(pixels.length, 1, BufferedImage.TYPE_INT_RGB);
		new ColorConvertOp(null).filter(src, dst);
		dst.getRGB(0, 0, pixels.length, 1, pixels, 0, pixels.length);
	}
}
