package com.solvalio.viewer.actions;

/**
 * Open a file with the application the system associates with it.
 */
public class LaunchAction extends PdfAction {
	private final String fileName;

	/**
	 * @param fileName
	 *            the file, relative to the document
	 */
	public LaunchAction(String fileName) {
		this.fileName = fileName;
	}

	public String getType() {
		return "Launch"; //$NON-NLS-1$
	}

	public String getFileName() {
		return fileName;
	}
}
