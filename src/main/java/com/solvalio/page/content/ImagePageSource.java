package com.solvalio.page.content;

import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfReference;

import java.awt.geom.AffineTransform;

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
		String name = resourceContext.addXObject(pageDict, new PdfReference(image));
		ContentStream content = getContentStream();
		content.append("q\n"); //$NON-NLS-1$
		content.appendTransform(new AffineTransform(image.getWidth(), 0, 0, image.getHeight(), 0, 0), " cm"); //$NON-NLS-1$
		content.append("/" + name + " Do\nQ\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
