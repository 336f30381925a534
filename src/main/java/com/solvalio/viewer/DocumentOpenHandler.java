package com.solvalio.viewer;

import com.solvalio.pdf.PDFException;

/**
 * Lets the user choose a document to open in the viewer.
 */
public interface DocumentOpenHandler {
	/**
	 * Asks for a document and opens it in the given viewer.
	 */
	public void showOpenDialog(PdfViewer viewer) throws PDFException;
}
