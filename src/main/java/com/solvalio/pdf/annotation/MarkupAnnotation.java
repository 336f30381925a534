package com.solvalio.pdf.annotation;

import com.solvalio.core.parser.ParseContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * An annotation of a subtype the library has no class of its own for (Circle, Line, Ink,
 * Highlight, FreeText...): it keeps its dictionary and its text, and is shown by its appearance.
 */
public class MarkupAnnotation extends ContentAnnotation {

	public MarkupAnnotation(DocumentContext context) {
		super(1, context);
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dict, FontLoader fontLoader, ParseContext parseContext, double rotation) throws PDFException {
		super.loadFromDictionary(dict, fontLoader, parseContext, rotation);
		contents = getText("Contents"); //$NON-NLS-1$
	}
}
