package com.solvalio.pdf.util;

import com.solvalio.viewer.actions.PdfAction;

/**
 * The view to restore when a document is opened again in the viewer: location, page layout and page mode.
 */
public class ReopenProperties {
	private final PdfAction location;
	private final String pageLayout;
	private final String pageMode;

	public ReopenProperties(PdfAction location, String pageLayout, String pageMode) {
		this.location = location;
		this.pageLayout = pageLayout;
		this.pageMode = pageMode;
	}

	/**
	 * Returns the destination to go to.
	 */
	public PdfAction getLocation() {
		return location;
	}

	public String getPageLayout() {
		return pageLayout;
	}

	public String getPageMode() {
		return pageMode;
	}
}
