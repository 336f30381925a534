package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.objects.PdfName;

/**
 * A screen annotation (Subtype Screen): an area of the page where media is played.
 */
public class ScreenAnnotation extends Annotation {

	public ScreenAnnotation(double scale, DocumentContext context) {
		super(scale, context);
		dictionary.put("Subtype", new PdfName("Screen")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
