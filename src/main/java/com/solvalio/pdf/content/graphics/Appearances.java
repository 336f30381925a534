package com.solvalio.pdf.content.graphics;

import com.solvalio.font.content.FormContent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PageRenderer;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws appearance streams of annotations: the form is parsed once while memory allows, and its
 * bounding box, transformed by its matrix, is fitted to the annotation rectangle.
 */
public class Appearances {
	private static final Map parsed = Collections.synchronizedMap(new WeakHashMap());

	private Appearances() {
	}

	/**
	 * Draw an appearance into the rectangle of an annotation
	 * 
	 * @param g
	 *            the graphics, with the top left corner of the rectangle at the origin and y down
	 * @param appearance
	 *            the appearance stream
	 * @param width
	 *            the width of the rectangle
	 * @param height
	 *            the height of the rectangle
	 * @param opacity
	 *            the opacity of the annotation, 0 to 1
	 * @param context
	 *            the document, or null
	 * @throws PDFException
	 *             if the appearance cannot be parsed
	 */
	public static void draw(Graphics2D g, PdfStream appearance, double width, double height, float opacity, DocumentContext context)
			throws PDFException {
		FormContent form = form(appearance, context);
		Rectangle2D bbox = form.getBBox() != null ? form.getBBox() : new Rectangle2D.Double(0, 0, width, height);
		Rectangle2D box = form.getMatrix().createTransformedShape(bbox).getBounds2D();
		if (box.getWidth() <= 0 || box.getHeight() <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHints(com.solvalio.pdf.PDFRenderHints.getRenderingHints());
			g2.translate(0, height);
			g2.scale(width / box.getWidth(), -height / box.getHeight());
			g2.translate(-box.getX(), -box.getY());
			RenderContext rc = new RenderContext(g2);
			rc.reset();
			rc.getContentStream().graphicsState.fillAlpha = opacity;
			rc.getContentStream().graphicsState.strokeAlpha = opacity;
			rc.drawForm(form.getOperators(), form.getMatrix(), bbox);
		} finally {
			g2.dispose();
		}
	}

	private static FormContent form(PdfStream appearance, DocumentContext context) throws PDFException {
		SoftReference ref = (SoftReference) parsed.get(appearance);
		FormContent form = ref != null ? (FormContent) ref.get() : null;
		if (form == null) {
			DocumentContext dc = context != null ? context : new DocumentContext();
			form = new PageRenderer(dc.createResourceContext(null, null), dc).form(appearance);
			parsed.put(appearance, new SoftReference(form));
		}
		return form;
	}
}
