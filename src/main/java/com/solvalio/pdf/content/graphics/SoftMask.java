package com.solvalio.pdf.content.graphics;

import com.solvalio.font.content.FormContent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PageRenderer;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.viewer.color.ColorSpace;
import com.solvalio.viewer.color.ColorSpaces;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A soft mask of the graphics state (the SMask entry of a parameter dictionary): a transparency
 * group whose luminosity or alpha gives the alpha of what is drawn under the mask.
 */
public class SoftMask {
	private final boolean luminosity;
	private final FormContent group;
	private final int backdrop;
	private final PdfFunction transfer;
	private final AffineTransform space;

	private SoftMask(boolean luminosity, FormContent group, int backdrop, PdfFunction transfer, AffineTransform space) {
		this.luminosity = luminosity;
		this.group = group;
		this.backdrop = backdrop;
		this.transfer = transfer;
		this.space = space;
	}

	/**
	 * Get this mask in the space it is set in: the device transform of the graphics state when
	 * the gs operator sets it
	 * 
	 * @param transform
	 *            the transform
	 * @return the mask in that space
	 */
	public SoftMask inSpace(AffineTransform transform) {
		return new SoftMask(luminosity, group, backdrop, transfer, new AffineTransform(transform));
	}

	/**
	 * Take the alpha of a layer down by this mask
	 * 
	 * @param layer
	 *            the layer, ARGB
	 * @param toLayer
	 *            the transform from the device to the layer
	 */
	public void apply(BufferedImage layer, AffineTransform toLayer) {
		int w = layer.getWidth(), h = layer.getHeight();
		BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = mask.createGraphics();
		g.setColor(new Color(getBackdrop(), true));
		g.fillRect(0, 0, w, h);
		g.setRenderingHints(com.solvalio.pdf.PDFRenderHints.getRenderingHints());
		AffineTransform t = new AffineTransform(toLayer);
		if (space != null)
			t.concatenate(space);
		g.setTransform(t);
		RenderContext rc = new RenderContext(g);
		rc.reset();
		rc.drawForm(group.getOperators(), group.getMatrix(), group.getBBox());
		g.dispose();
		int[] m = mask.getRGB(0, 0, w, h, null, 0, w);
		int[] px = layer.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < px.length; i++)
			px[i] = (((px[i] >>> 24) * maskValue(m[i]) / 255) << 24) | (px[i] & 0xffffff);
		layer.setRGB(0, 0, w, h, px, 0, w);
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
		return new SoftMask(luminosity, parser.form((PdfStream) g), backdrop, transfer, null);
	}

	/**
	 * Get the color the group is drawn on for a luminosity mask
	 * 
	 * @return the ARGB backdrop
	 */
	private int getBackdrop() {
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
