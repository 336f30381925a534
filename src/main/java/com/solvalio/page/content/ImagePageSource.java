package com.solvalio.page.content;

import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;

/**
 * A new page that shows one image over its whole area; the page takes the size of the image.
 */
public class ImagePageSource extends PdfPage {
	/**
	 * Creates the page of an image.
	 * 
	 * @param doc
	 *            the document the page is created for.
	 * @param image
	 *            the image XObject.
	 * @throws PDFException
	 */
	public ImagePageSource(PdfDocument doc, PdfFile image) throws PDFException {
		super(doc, image.getWidth(), image.getHeight());
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
