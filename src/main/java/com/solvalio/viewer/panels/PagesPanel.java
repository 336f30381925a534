package com.solvalio.viewer.panels;

import javax.swing.JList;

/**
 * The side pane of the viewer showing the page thumbnails.
 */
public interface PagesPanel {
	/**
	 * Returns the state of the pane: 0 disabled, 1 enabled, 2 shown.
	 */
	public int getState();

	/**
	 * Returns the list showing the thumbnails.
	 */
	public JList getThumbnailList();

	/**
	 * Returns true if the pane is shown.
	 */
	public boolean isActive();

	/**
	 * Shows or hides the pane.
	 */
	public void setActive(boolean active);
}
