package com.solvalio.page.content;

import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;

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
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Get the form XObject drawn on this canvas
	 * 
	 * @return the appearance stream
	 */
	public PdfDictionary getAppearanceStream() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
