package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annotation.ContentAnnotation;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.objects.PdfName;

/**
 * A rectangle (square) annotation (Subtype Square) with a text, e.g. marking the area a
 * preflight issue refers to.
 */
public class RectangleAnnotation extends ContentAnnotation {

	/**
	 * @param contents
	 *            the text of the annotation
	 * @param context
	 *            the document context
	 */
	public RectangleAnnotation(String contents, DocumentContext context) {
		super(0, context);
		dictionary.put("Subtype", new PdfName("Square")); //$NON-NLS-1$ //$NON-NLS-2$
		setContents(contents);
	}
}
