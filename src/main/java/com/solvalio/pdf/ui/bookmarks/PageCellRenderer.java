package com.solvalio.pdf.ui.bookmarks;

import javax.swing.DefaultListCellRenderer;

/**
 * Renders the entries of a page list, either as page labels or as page thumbnails.
 */
public class PageCellRenderer extends DefaultListCellRenderer {
	private boolean thumbnailMode = false;

	public PageCellRenderer() {
		super();
	}

	/**
	 * Sets whether the pages are shown as thumbnails.
	 */
	public void setThumbnailMode(boolean thumbnailMode) {
		this.thumbnailMode = thumbnailMode;
	}
}
