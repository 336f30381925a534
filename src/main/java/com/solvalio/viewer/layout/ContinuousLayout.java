package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

/**
 * All pages in one scrolling column.
 */
public class ContinuousLayout extends PageLayoutStrategy {

	@Override
	public int getLayoutType() {
		return PdfViewer.LAYOUT_ONE_COLUMN;
	}
}
