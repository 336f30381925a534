package com.solvalio.page.content;

import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.ResourceManager;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.util.PdfValues;

import java.awt.geom.Rectangle2D;

/**
 * A page-like canvas whose drawing becomes a form XObject (an appearance stream, or optional content
 * placed on a page) instead of a page of the document.
 */
public class AppearanceCanvas extends PdfPage {
	/**
	 * Constructor
	 * 
	 * @param document
	 *            the document
	 * @param page
	 *            the page the canvas draws for, or null
	 * @param bounds
	 *            the bounding box of the form
	 * @throws PDFException
	 *             if the canvas cannot be created
	 */
	public AppearanceCanvas(PdfDocument document, PdfPage page, Rectangle2D bounds) throws PDFException {
		super(document, bounds.getWidth(), bounds.getHeight());
		ContentStream form = new ContentStream();
		form.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		form.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		form.put("BBox", PdfValues.toArray(new Rectangle2D.Double(0, 0, bounds.getWidth(), bounds.getHeight()))); //$NON-NLS-1$
		if (bounds.getX() != 0 || bounds.getY() != 0) {
			OperandArray matrix = new OperandArray();
			double[] m = { 1, 0, 0, 1, bounds.getX(), bounds.getY() };
			for (int i = 0; i < m.length; i++) {
				matrix.add(new PdfNumber(m[i]));
			}
			form.put("Matrix", matrix); //$NON-NLS-1$
		}
		pageDict = form;
		resourceContext = document.getContext().createResources((ResourceManager) null,
				(PdfDictionary) null);
	}

	/**
	 * Get the form XObject drawn on this canvas
	 * 
	 * @return the appearance stream
	 */
	public PdfDictionary getAppearanceStream() {
		return pageDict;
	}

	/**
	 * The canvas draws into the form XObject itself.
	 */
	protected ContentStream getContentStream() throws PDFException {
		return (ContentStream) pageDict;
	}
}
