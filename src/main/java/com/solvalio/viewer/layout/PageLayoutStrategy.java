package com.solvalio.viewer.layout;

import com.solvalio.pdf.view.PageComponent;
import com.solvalio.viewer.PdfViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * How the viewer arranges its pages: which page lies at a scroll position, the zoom that fits a page, and scrolling to
 * a page. Page indexes are 0-based, page numbers 1-based.
 */
public abstract class PageLayoutStrategy {
	/**
	 * The gap the viewer keeps around its pages, in pixels.
	 */
	protected static final int PAGE_GAP = 5;

	/**
	 * The border of a page view, both sides together, in pixels.
	 */
	protected static final int PAGE_BORDER = 2;

	/**
	 * Returns the layout type, one of the PdfViewer.LAYOUT_ values.
	 */
	public abstract int getLayoutType();

	/**
	 * Returns the number of pages the next/previous page commands move.
	 */
	public int getPageStep() {
		return 1;
	}

	/**
	 * Returns the number of pages shown side by side.
	 */
	protected int getColumns() {
		return 1;
	}

	/**
	 * Hides the pages that this layout does not show together with the given page.
	 */
	protected void showOnly(Container contentPane, int pageIndex) {
		// Every page stays visible in a scrolling layout.
	}

	/**
	 * Returns the number (1-based) of the visible page at the given vertical position of the content pane, or of the
	 * last page above it; 0 if there is none.
	 */
	public int getPageAtY(PdfViewer viewer, int y) {
		Container cp = viewer.getRootPane().getContentPane();
		int found = 0;
		for (int i = 0; i < cp.getComponentCount(); i++) {
			Component c = cp.getComponent(i);
			if (c.isVisible() && c.getY() <= y) {
				found = i + 1;
				if (y < c.getY() + c.getHeight()) {
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Returns the zoom, in percent, at which the page fits the width of the view (fit width mode) or the whole view
	 * (fit page mode).
	 */
	public double getFitZoom(PdfViewer viewer, int pageIndex) {
		JComponent page = viewer.getPageComponent(pageIndex + 1);
		if (!(page instanceof PageComponent)) {
			return viewer.getZoom();
		}
		PageComponent pc = (PageComponent) page;
		Dimension d = pc.getPreferredSize();
		double width = (d.width - PAGE_BORDER) / pc.getScale();
		double height = (d.height - PAGE_BORDER) / pc.getScale();
		Dimension view = viewer.getScroll().getViewport().getExtentSize();

		int columns = getColumns();
		double zoom = (view.width - (columns + 1) * PAGE_GAP - columns * PAGE_BORDER) / (columns * width);
		if (viewer.getZoomMode() == PdfViewer.ZOOM_FIT_PAGE) {
			zoom = Math.min(zoom, (view.height - 2 * PAGE_GAP - PAGE_BORDER) / height);
		}
		return zoom * 100d;
	}

	/**
	 * Returns true if moving from one page to another needs the fit zoom to be computed again.
	 */
	public boolean isRefitNeeded(PdfViewer viewer, int newPage, int oldPage) {
		return false;
	}

	/**
	 * Shows the page and scrolls to its top.
	 */
	public void showPage(PdfViewer viewer, int pageIndex) {
		Container cp = viewer.getRootPane().getContentPane();
		showOnly(cp, pageIndex);
		cp.validate();
		JComponent page = viewer.getPageComponent(pageIndex + 1);
		if (page != null) {
			viewer.getScroll().getVerticalScrollBar().setValue(page.getY() - PAGE_GAP);
		}
	}

	/**
	 * Shows the page and scrolls to a location given in page units from its top left corner.
	 */
	public void scrollToPage(PdfViewer viewer, int pageIndex, int left, int top) {
		Container cp = viewer.getRootPane().getContentPane();
		showOnly(cp, pageIndex);
		cp.validate();
		JComponent page = viewer.getPageComponent(pageIndex + 1);
		if (page instanceof PageComponent) {
			double scale = ((PageComponent) page).getScale();
			JScrollPane sp = viewer.getScroll();
			sp.getVerticalScrollBar().setValue(page.getY() - PAGE_GAP + (int) (top * scale));
			sp.getHorizontalScrollBar().setValue(page.getX() - PAGE_GAP + (int) (left * scale));
		}
	}

	/**
	 * Shows the page and scrolls to a location given in pixels from its top left corner.
	 * 
	 * @param locked
	 *            true to keep the horizontal scroll position
	 */
	public void scrollToLocation(PdfViewer viewer, int pageIndex, int dx, int dy, boolean locked) {
		Container cp = viewer.getRootPane().getContentPane();
		showOnly(cp, pageIndex);
		cp.validate();
		JComponent page = viewer.getPageComponent(pageIndex + 1);
		if (page != null) {
			JScrollPane sp = viewer.getScroll();
			sp.getVerticalScrollBar().setValue(page.getY() + dy);
			if (!locked) {
				sp.getHorizontalScrollBar().setValue(page.getX() + dx);
			}
		}
	}
}
