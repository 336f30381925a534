package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;

/**
 * Marquee zoom: the rectangle dragged on the pages is zoomed to fill the view.
 */
public class MagnifierTool extends ViewerTool {

	@Override
	public void start(PdfViewer viewer, ToolGlassPane glassPane) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
