package com.solvalio.viewer.color;

import com.solvalio.pdf.content.graphics.PdfFunction;

import java.awt.Color;

/**
 * A Separation or DeviceN color space: tints of named colorants, converted to the alternate space
 * by the tint transform. The colorant None paints nothing.
 */
public class SeparationColorSpace extends ColorSpace {
	private static final Color NOTHING = new Color(0, 0, 0, 0);

	private final int components;
	private final ColorSpace alternate;
	private final PdfFunction tintTransform;
	private final boolean none;

	/**
	 * Constructor
	 * 
	 * @param names
	 *            the colorant names
	 * @param alternate
	 *            the alternate space
	 * @param tintTransform
	 *            the function from tints to the alternate space
	 */
	public SeparationColorSpace(String[] names, ColorSpace alternate, PdfFunction tintTransform) {
		this.components = names.length;
		this.alternate = alternate;
		this.tintTransform = tintTransform;
		boolean allNone = names.length > 0;
		for (int i = 0; i < names.length; i++)
			allNone &= "None".equals(names[i]); //$NON-NLS-1$
		this.none = allNone;
	}

	public int getNumComponents() {
		return components;
	}

	public float[] getInitialColor() {
		float[] c = new float[components];
		java.util.Arrays.fill(c, 1f);
		return c;
	}

	public Color toDeviceColor(float[] c) {
		if (none)
			return NOTHING;
		float[] in = new float[components];
		for (int i = 0; i < components; i++)
			in[i] = component(c, i);
		return alternate.toDeviceColor(tintTransform.evaluate(in));
	}
}
