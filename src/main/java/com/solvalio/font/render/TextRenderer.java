package com.solvalio.font.render;

import com.solvalio.pdf.font.loader.DocumentContext;

/**
 * Renders the text of a document's pages; one per document.
 */
public class TextRenderer {
	private DocumentContext context;

	public TextRenderer(DocumentContext context) {
		this.context = context;
	}
}
