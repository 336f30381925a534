package com.solvalio.pdf.view;

/**
 * Moves through the pages of the document, either page by page or, in search mode, from search result to search
 * result.
 */
public class PageNavigator {

	/**
	 * Switches between page navigation and search result navigation.
	 */
	public void setSearchMode(boolean searchMode) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
