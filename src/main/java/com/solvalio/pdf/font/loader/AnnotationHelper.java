package com.solvalio.pdf.font.loader;

/**
 * Draws the annotations of a document's pages; one per document.
 */
public class AnnotationHelper {
	private DocumentContext context;

	public AnnotationHelper(DocumentContext context) {
		this.context = context;
	}
}
