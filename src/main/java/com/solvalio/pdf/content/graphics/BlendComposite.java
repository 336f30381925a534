/*
 * Implements the PDF blend modes other than Normal as a Java2D Composite. getInstance looks the
 * mode name up in MODES, or falls back to AlphaComposite. The context from createContext reads
 * each source and backdrop pixel as ARGB through the two color models, blends it and writes it
 * back through the destination model. The constant alpha scales only the source alpha. Indices 11
 * and up go through the luminosity and saturation helpers instead of a per-channel formula.
 */
package com.solvalio.pdf.content.graphics;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A composite for the blend modes of PDF transparency other than Normal, with a constant alpha.
 * The Normal mode is drawn with the AlphaComposite of Java2D.
 */
public class BlendComposite implements Composite {
	/**
	 * The order matters: separable switches on indices 0 to 10 and blend sends 11 to 14 to
	 * nonSeparable, so inserting a name shifts every formula after it.
	 */
	private static final String[] MODES = { "Multiply", "Screen", "Overlay", "Darken", "Lighten", "ColorDodge", "ColorBurn", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"HardLight", "SoftLight", "Difference", "Exclusion", "Hue", "Saturation", "Color", "Luminosity" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private final int mode;
	private final float alpha;

	private BlendComposite(int mode, float alpha) {
		this.mode = mode;
		this.alpha = alpha;
	}

	/**
	 * Get the composite of a blend mode
	 * 
	 * @param blendMode
	 *            the blend mode name; Normal, Compatible and unknown names draw normally
	 * @param alpha
	 *            the constant alpha, 0 to 1
	 * @return the composite
	 */
	public static Composite getInstance(String blendMode, float alpha) {
		// Clamped so that, for example, an alpha of 1.2 becomes 1 and still takes the SrcOver
		// shortcut below.
		alpha = Math.max(0f, Math.min(1f, alpha));
		for (int i = 0; blendMode != null && i < MODES.length; i++)
			if (MODES[i].equals(blendMode))
				return new BlendComposite(i, alpha);
		// Normal, Compatible, null and any name not in MODES all land here.
		return alpha == 1f ? AlphaComposite.SrcOver : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
	}

	public CompositeContext createContext(final ColorModel srcModel, final ColorModel dstModel, RenderingHints hints) {
		return new CompositeContext() {
			public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
				// Only the overlap of the two rasters is blended; s and d are passed back into
				// getDataElements so the same buffers are reused for each pixel.
				int w = Math.min(src.getWidth(), dstIn.getWidth());
				int h = Math.min(src.getHeight(), dstIn.getHeight());
				Object s = null;
				Object d = null;
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++) {
						s = src.getDataElements(src.getMinX() + x, src.getMinY() + y, s);
						d = dstIn.getDataElements(dstIn.getMinX() + x, dstIn.getMinY() + y, d);
						int out = blend(srcModel.getRGB(s), dstModel.getRGB(d));
						dstOut.setDataElements(dstOut.getMinX() + x, dstOut.getMinY() + y, dstModel.getDataElements(out, null));
					}
			}

			public void dispose() {
			}
		};
	}

	/**
	 * Blend a source pixel over a backdrop pixel (both non-premultiplied ARGB)
	 */
	int blend(int src, int dst) {
		// A result of zero returns the backdrop unchanged, which also keeps ao above zero for the
		// division below.
		float as = (src >>> 24) / 255f * alpha;
		float ab = (dst >>> 24) / 255f;
		if (as == 0)
			return dst;
		float[] cs = { ((src >> 16) & 0xff) / 255f, ((src >> 8) & 0xff) / 255f, (src & 0xff) / 255f };
		float[] cb = { ((dst >> 16) & 0xff) / 255f, ((dst >> 8) & 0xff) / 255f, (dst & 0xff) / 255f };
		float[] b = mode >= 11 ? nonSeparable(cs, cb) : new float[3];
		if (mode < 11)
			for (int i = 0; i < 3; i++)
				b[i] = separable(cs[i], cb[i]);
		float ao = as + ab * (1 - as);
		int rgb = 0;
		for (int i = 0; i < 3; i++) {
			// Mixes the source alone, the blend result and the backdrop alone. For Multiply with
			// opaque red (1,0,0) over opaque white, as, ab and ao are 1, so c equals b and gives
			// (1,0,0); over a transparent backdrop ab is 0 and c is just cs.
			float c = (as * (1 - ab) * cs[i] + as * ab * b[i] + (1 - as) * ab * cb[i]) / ao;
			rgb = (rgb << 8) | Math.round(Math.max(0, Math.min(1, c)) * 255);
		}
		return (Math.round(ao * 255) << 24) | rgb;
	}

	private float separable(float s, float b) {
		switch (mode) {
		case 0:
			return s * b;
		case 1:
			return s + b - s * b;
		case 2:
			return b <= 0.5f ? 2 * s * b : 1 - 2 * (1 - s) * (1 - b);
		case 3:
			return Math.min(s, b);
		case 4:
			return Math.max(s, b);
		case 5:
			// A black backdrop stays 0 and a white source gives 1, so 1 - s is never zero in the
			// division.
			return b == 0 ? 0 : s >= 1 ? 1 : Math.min(1, b / (1 - s));
		case 6:
			return b >= 1 ? 1 : s <= 0 ? 0 : 1 - Math.min(1, (1 - b) / s);
		case 7:
			return s <= 0.5f ? 2 * s * b : 1 - 2 * (1 - s) * (1 - b);
		case 8: {
			if (s <= 0.5f)
				return b - (1 - 2 * s) * b * (1 - b);
			// The soft light curve is a cubic for backdrops up to 0.25 and the square root above
			// that.
			float d = b <= 0.25f ? ((16 * b - 12) * b + 4) * b : (float) Math.sqrt(b);
			return b + (2 * s - 1) * (d - b);
		}
		case 9:
			return Math.abs(s - b);
		default:
			return s + b - 2 * s * b;
		}
	}

	private float[] nonSeparable(float[] s, float[] b) {
		switch (mode) {
		case 11:
			return setLum(setSat(s, sat(b)), lum(b));
		case 12:
			return setLum(setSat(b, sat(s)), lum(b));
		case 13:
			return setLum(s, lum(b));
		default:
			return setLum(b, lum(s));
		}
	}

	private static float lum(float[] c) {
		return 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2];
	}

	private static float sat(float[] c) {
		return Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2]));
	}

	/**
	 * Shifts every channel by the luminosity difference; if a channel then leaves 0..1, all
	 * channels are pulled toward lr so the extreme lands on 0 or 1 while the luminosity is kept.
	 */
	private static float[] setLum(float[] c, float l) {
		float d = l - lum(c);
		float[] r = { c[0] + d, c[1] + d, c[2] + d };
		float lr = lum(r);
		float n = Math.min(r[0], Math.min(r[1], r[2]));
		float x = Math.max(r[0], Math.max(r[1], r[2]));
		for (int i = 0; i < 3; i++) {
			if (n < 0)
				r[i] = lr + (r[i] - lr) * lr / (lr - n);
			if (x > 1)
				r[i] = lr + (r[i] - lr) * (1 - lr) / (x - lr);
		}
		return r;
	}

	private static float[] setSat(float[] c, float s) {
		float max = Math.max(c[0], Math.max(c[1], c[2]));
		float min = Math.min(c[0], Math.min(c[1], c[2]));
		float[] r = new float[3];
		for (int i = 0; i < 3; i++)
			r[i] = max > min ? (c[i] - min) * s / (max - min) : 0;
		return r;
	}
}
