package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.ui.bookmarks.PageList;
import com.solvalio.viewer.PdfViewer;

/**
 * The page list of the pages pane, whose thumbnails may show the annotations.
 */
public class ThumbnailList extends PageList {
	private boolean annotationsVisible = false;

	public ThumbnailList(PdfViewer viewer) {
		super(viewer);
		setThumbnailMode(true);
	}

	/**
	 * Sets whether the thumbnails show the annotations.
	 */
	public void setAnnotationsVisible(boolean visible) {
		annotationsVisible = visible;
		repaint();
	}
}
