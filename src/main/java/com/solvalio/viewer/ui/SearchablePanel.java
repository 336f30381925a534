package com.solvalio.viewer.ui;

import javax.swing.JToggleButton;

/**
 * A side panel that takes part in searching the document.
 */
public interface SearchablePanel {
	/**
	 * Turns the search of this panel on or off.
	 */
	public void setSearchActive(boolean active);

	/**
	 * Returns the button that toggles the search.
	 */
	public JToggleButton getSearchToggleButton();
}
