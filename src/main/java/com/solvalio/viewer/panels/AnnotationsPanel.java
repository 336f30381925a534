package com.solvalio.viewer.panels;

/**
 * The pane of the viewer listing the annotations of the document.
 */
public interface AnnotationsPanel {
	/**
	 * Returns true if the pane is shown.
	 */
	public boolean isActive();

	/**
	 * Shows or hides the pane.
	 */
	public void setActive(boolean active);

	/**
	 * Enables or disables the button of the pane.
	 */
	public void setTabEnabled(boolean enabled);
}
