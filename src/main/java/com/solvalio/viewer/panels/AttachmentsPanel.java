package com.solvalio.viewer.panels;

/**
 * The side pane of the viewer listing the files attached to the document.
 */
public interface AttachmentsPanel {
	/**
	 * Returns the state of the pane: 0 disabled, 1 enabled, 2 shown.
	 */
	public int getState();

	/**
	 * Returns true if the pane is shown.
	 */
	public boolean isActive();

	/**
	 * Shows or hides the pane.
	 */
	public void setActive(boolean active);
}
