package com.solvalio.viewer.actions;

/**
 * Go to a page of another document.
 */
public class GoToRemoteAction extends PdfAction {
	private final String fileName;
	private final int pageNumber;

	/**
	 * @param fileName
	 *            the file of the other document, relative to this one
	 * @param pageNumber
	 *            the page to go to, from 1, or -1 for none
	 */
	public GoToRemoteAction(String fileName, int pageNumber) {
		this.fileName = fileName;
		this.pageNumber = pageNumber;
	}

	public String getType() {
		return "GoToR"; //$NON-NLS-1$
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the page to go to, from 1, or -1 for none
	 */
	public int getPageNumber() {
		return pageNumber;
	}
}
