package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.tiles.TileManager;

import java.awt.Window;

/**
 * Pan and zoom window: shows the current page in small with the visible part of the view marked on it. While it is
 * open and tracking, it follows the current page and the scroll position of the viewer.
 */
public class PanZoomTool {
	private final PdfViewer viewer;
	private final TileManager tileManager;
	private Window window;
	private PageView currentPage;
	private boolean tracking = true;

	public PanZoomTool(PdfViewer viewer, TileManager tileManager) {
		this.viewer = viewer;
		this.tileManager = tileManager;
	}

	/**
	 * Opens the window on the given page.
	 */
	public void open(PageView page) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Closes the window.
	 */
	public void close() {
		if (window != null) {
			window.dispose();
			window = null;
		}
	}

	public boolean isOpen() {
		return window != null;
	}

	/**
	 * Sets the page the window follows.
	 */
	public void setCurrentPage(PageView page) {
		currentPage = page;
		if (window != null && tracking) {
			window.repaint();
		}
	}

	/**
	 * Repaints the window if it shows the given page.
	 */
	public void refreshPage(PageView page) {
		if (window != null && page == currentPage) {
			window.repaint();
		}
	}

	/**
	 * Turns following the viewer on or off, e.g. while the viewer zooms or rotates.
	 */
	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}
}
