package com.solvalio.pdf.font.loader;

/**
 * Graphics services of the renderer (colour spaces, images); one per document.
 */
public class GraphicsHelper {
	private DocumentContext context;

	public GraphicsHelper(DocumentContext context) {
		this.context = context;
	}
}
