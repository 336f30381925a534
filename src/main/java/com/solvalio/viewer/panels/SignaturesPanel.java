package com.solvalio.viewer.panels;

/**
 * The side pane of the viewer listing the signatures of the document.
 */
public interface SignaturesPanel {
	/**
	 * Returns true if the pane is shown.
	 */
	public boolean isActive();

	/**
	 * Shows or hides the pane.
	 */
	public void setActive(boolean active);
}
