package com.solvalio.viewer.panels;

/**
 * The side pane of the viewer showing the outline (bookmarks) of the document.
 */
public interface BookmarksPanel {
	/**
	 * Returns true if the pane is the selected side pane.
	 */
	public boolean isActive();

	/**
	 * Returns true if the pane is selected and the side panes are visible.
	 */
	public boolean isOpen();

	/**
	 * Shows or hides the pane.
	 */
	public void setActive(boolean active);
}
