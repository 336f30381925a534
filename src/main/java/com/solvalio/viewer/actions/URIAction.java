package com.solvalio.viewer.actions;

/**
 * Open a URI, e.g. a web page.
 */
public class URIAction extends PdfAction {
	private final String uri;

	public URIAction(String uri) {
		this.uri = uri;
	}

	public String getType() {
		return "URI"; //$NON-NLS-1$
	}

	public String getURI() {
		return uri;
	}
}
