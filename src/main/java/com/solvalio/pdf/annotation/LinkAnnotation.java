package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

/**
 * A link annotation (Subtype Link): an area of the page with an action or a destination.
 */
public class LinkAnnotation extends Annotation {

	public LinkAnnotation(double scale, DocumentContext context) {
		super(scale, context);
		dictionary.put("Subtype", new PdfName("Link")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the action (A entry), or null
	 */
	public PdfObject getAction() {
		return readEntry(dictionary, "A"); //$NON-NLS-1$
	}

	/**
	 * @return the destination (Dest entry), or null
	 */
	public PdfObject getDestination() {
		return readEntry(dictionary, "Dest"); //$NON-NLS-1$
	}
}
