package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.SnapshotHandler;

/**
 * Snapshot: the rectangle dragged on the pages is rendered to an image that is handed to the snapshot handler.
 */
public class SnapshotTool extends ViewerTool {
	private final SnapshotHandler handler;

	public SnapshotTool(SnapshotHandler handler) {
		this.handler = handler;
	}

	@Override
	public void start(PdfViewer viewer, ToolGlassPane glassPane) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
