package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

import java.awt.Container;

/**
 * One page at a time.
 */
public class SinglePageLayout extends PageLayoutStrategy {

	@Override
	public int getLayoutType() {
		return PdfViewer.LAYOUT_SINGLE_PAGE;
	}

	@Override
	protected void showOnly(Container contentPane, int pageIndex) {
		if (contentPane.getLayout() instanceof SinglePageLayoutManager) {
			((SinglePageLayoutManager) contentPane.getLayout()).showPage(contentPane, pageIndex, false);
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
