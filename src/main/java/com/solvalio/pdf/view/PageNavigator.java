package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;

/**
 * Moves through the pages of the document, either page by page or, in search mode, from search result to search
 * result.
 */
public class PageNavigator {
	private final PdfViewer viewer;
	private boolean searchMode = false;

	/**
	 * @param viewer
	 *            the viewer whose pages are moved through
	 */
	public PageNavigator(PdfViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Switches between page navigation and search result navigation.
	 */
	public void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;
	}

	public boolean isSearchMode() {
		return searchMode;
	}

	/**
	 * Shows the next page, or in search mode the next search result.
	 */
	public void next() {
		move(1);
	}

	/**
	 * Shows the previous page, or in search mode the previous search result.
	 */
	public void previous() {
		move(-1);
	}

	private void move(int step) {
		SearchDialog search = SearchDialog.of(viewer);
		if (searchMode && search != null && search.getResultCount() > 0) {
			search.showResult(search.getSelectedResult() + step);
		} else {
			viewer.goToPage(viewer.getCurrentPage() + step);
		}
	}
}
