package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

import java.awt.Container;

/**
 * Two pages at a time, side by side, the first page on the left.
 */
public class TwoPageLayout extends PageLayoutStrategy {

	@Override
	public int getLayoutType() {
		return PdfViewer.LAYOUT_TWO_PAGE_LEFT;
	}

	@Override
	public int getPageStep() {
		return 2;
	}

	@Override
	protected int getColumns() {
		return 2;
	}

	@Override
	protected void showOnly(Container contentPane, int pageIndex) {
		if (contentPane.getLayout() instanceof TwoPageLayoutManager) {
			((TwoPageLayoutManager) contentPane.getLayout()).showPage(contentPane, pageIndex, false);
		}
	}

	/**
	 * Pages of different sizes need another fit zoom when the zoom follows the page.
	 */
	@Override
	public boolean isRefitNeeded(PdfViewer viewer, int newPage, int oldPage) {
		return newPage != oldPage && viewer.getZoomMode() != PdfViewer.ZOOM_ACTUAL;
	}
}
