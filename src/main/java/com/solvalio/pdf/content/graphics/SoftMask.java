package com.solvalio.pdf.content.graphics;

import com.solvalio.font.content.FormContent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PageRenderer;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.viewer.color.ColorSpace;
import com.solvalio.viewer.color.ColorSpaces;

/**
 * A soft mask of the graphics state (the SMask entry of a parameter dictionary): a transparency
 * group whose luminosity or alpha gives the alpha of what is drawn under the mask.
 */
public class SoftMask {
	private final boolean luminosity;
	private final FormContent group;
	private final int backdrop;
	private final PdfFunction transfer;

	private SoftMask(boolean luminosity, FormContent group, int backdrop, PdfFunction transfer) {
		this.luminosity = luminosity;
		this.group = group;
		this.backdrop = backdrop;
		this.transfer = transfer;
	}

	/**
	 * Read a soft mask dictionary
	 * 
	 * @param dict
	 *            the dictionary
	 * @param parser
	 *            the parser of the content using it, which parses the group
	 * @return the mask, or null when the group is missing
	 * @throws PDFException
	 *             if the group cannot be read
	 */
	public static SoftMask create(PdfDictionary dict, PageRenderer parser) throws PDFException {
		PdfObject g = dict.get("G"); //$NON-NLS-1$
		if (!(g instanceof PdfStream))
			return null;
		PdfObject s = dict.get("S"); //$NON-NLS-1$
		boolean luminosity = !(s instanceof PdfName) || !((PdfName) s).getName().equals("Alpha"); //$NON-NLS-1$
		int backdrop = 0xff000000;
		float[] bc = PdfFunction.floats(dict.get("BC"), null); //$NON-NLS-1$
		PdfObject groupDict = ((PdfStream) g).get("Group"); //$NON-NLS-1$
		if (bc != null && groupDict instanceof PdfDictionary && ((PdfDictionary) groupDict).get("CS") != null) { //$NON-NLS-1$
			ColorSpace cs = ColorSpaces.create(((PdfDictionary) groupDict).get("CS"), parser.resourceManager()); //$NON-NLS-1$
			backdrop = cs.toRGB(bc);
		}
		PdfObject tr = dict.get("TR"); //$NON-NLS-1$
		PdfFunction transfer = tr instanceof PdfDictionary ? PdfFunction.create(tr) : null;
		return new SoftMask(luminosity, parser.form((PdfStream) g), backdrop, transfer);
	}

	/**
	 * Get the group whose drawing gives the mask
	 * 
	 * @return the group
	 */
	public FormContent getGroup() {
		return group;
	}

	/**
	 * Get the color the group is drawn on for a luminosity mask
	 * 
	 * @return the ARGB backdrop
	 */
	public int getBackdrop() {
		return luminosity ? backdrop : 0;
	}

	/**
	 * Turn a pixel of the drawn group into the mask value
	 * 
	 * @param argb
	 *            the pixel
	 * @return the alpha, 0 to 255
	 */
	public int maskValue(int argb) {
		float v;
		if (luminosity) {
			int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
			v = (0.3f * r + 0.59f * g + 0.11f * b) / 255f;
		} else
			v = (argb >>> 24) / 255f;
		if (transfer != null)
			v = transfer.evaluate(new float[] { v })[0];
		return Math.max(0, Math.min(255, Math.round(v * 255)));
	}
}
