package com.solvalio.viewer.document;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.viewer.PdfViewer;

/**
 * Opens an embedded file with the application the desktop associates with its type.
 */
public class EmbeddedFileLauncher {
	/**
	 * Saves the embedded file to a temporary file and opens it.
	 * 
	 * @param file
	 *            the embedded file.
	 * @param viewer
	 *            the viewer, which reports errors.
	 */
	public static void open(IEmbeddedFile file, PdfViewer viewer) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
