package com.solvalio.pdf.util;

import com.solvalio.viewer.PdfViewer;

/**
 * Hosts the objects document scripts use (app, doc, event) for a viewer.
 */
public class ScriptHost {
	private final PdfViewer viewer;

	/**
	 * @param viewer
	 *            the viewer the scripts run in
	 */
	public ScriptHost(PdfViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @return the viewer the scripts run in
	 */
	public PdfViewer getViewer() {
		return viewer;
	}
}
