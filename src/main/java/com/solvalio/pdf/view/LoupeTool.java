package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.tiles.TileManager;

/**
 * Loupe: a lens that follows the mouse and shows the page under it enlarged.
 */
public class LoupeTool extends ViewerTool {
	private final TileManager tileManager;
	private boolean annotationsVisible = false;

	/**
	 * @param tileManager
	 *            the tile manager of the viewer
	 */
	public LoupeTool(TileManager tileManager) {
		this.tileManager = tileManager;
	}

	/**
	 * Sets whether the annotations are shown in the lens.
	 */
	public void setAnnotationsVisible(boolean visible) {
		annotationsVisible = visible;
	}

	@Override
	public void start(PdfViewer viewer, ToolGlassPane glassPane) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
