package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

/**
 * All pages in two scrolling columns, the first page on the left.
 */
public class TwoColumnLayout extends PageLayoutStrategy {

	@Override
	public int getLayoutType() {
		return PdfViewer.LAYOUT_TWO_COLUMN_LEFT;
	}

	@Override
	public int getPageStep() {
		return 2;
	}

	@Override
	protected int getColumns() {
		return 2;
	}
}
