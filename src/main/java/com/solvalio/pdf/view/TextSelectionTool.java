package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;

/**
 * Text selection: the text under the rectangle dragged on the pages is selected.
 */
public class TextSelectionTool extends ViewerTool {
	private final PdfViewer viewer;

	public TextSelectionTool(PdfViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void start(PdfViewer viewer, ToolGlassPane glassPane) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
