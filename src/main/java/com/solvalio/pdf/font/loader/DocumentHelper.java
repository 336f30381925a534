package com.solvalio.pdf.font.loader;

/**
 * Document-level services of the renderer; one per document.
 */
public class DocumentHelper {
	private DocumentContext context;

	public DocumentHelper(DocumentContext context) {
		this.context = context;
	}
}
