package com.solvalio.viewer.panels;

/**
 * The side pane of the viewer listing the layers (optional content groups) of the document.
 */
public interface LayersPanel {
	/**
	 * Returns true if the pane is shown.
	 */
	public boolean isActive();

	/**
	 * Shows or hides the pane.
	 */
	public void setActive(boolean active);
}
