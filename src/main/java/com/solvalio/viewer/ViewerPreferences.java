package com.solvalio.viewer;

import com.solvalio.pdf.settings.viewer.ViewerOptions;

/**
 * Preferences of the viewer for opening documents: page layout, page mode and zoom, and whether they override the
 * initial view stored in the document. Empty values mean the document's own values apply.
 */
public class ViewerPreferences extends ViewerOptions {
	private String pageLayout;
	private String pageMode;
	private String zoom;
	private boolean overridesDocumentView = false;
	private boolean overridesDocumentZoom = false;

	/**
	 * Returns the preferred page layout (OneColumn, SinglePage, TwoColumnLeft, TwoPageLeft), or null.
	 */
	public String getPageLayout() {
		return pageLayout;
	}

	/**
	 * Returns the preferred page mode (UseNone, UseOutlines, UseThumbs, UseAttachments, FullScreen), or null.
	 */
	public String getPageMode() {
		return pageMode;
	}

	/**
	 * Returns the preferred zoom (a percentage, FitActual, FitH or Fit), or null.
	 */
	public String getZoom() {
		return zoom;
	}

	/**
	 * Returns true if the preferred layout and page mode replace those of the document.
	 */
	public boolean overridesDocumentView() {
		return overridesDocumentView;
	}

	/**
	 * Returns true if the preferred zoom replaces that of the document.
	 */
	public boolean overridesDocumentZoom() {
		return overridesDocumentZoom;
	}
}
