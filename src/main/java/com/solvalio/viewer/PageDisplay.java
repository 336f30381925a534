package com.solvalio.viewer;

/**
 * A component of the viewer that displays one page.
 */
public interface PageDisplay {
	/**
	 * Shows or hides the annotation components of the page.
	 */
	public void setAnnotationsVisible(boolean visible);
}
