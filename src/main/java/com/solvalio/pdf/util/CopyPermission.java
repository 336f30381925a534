package com.solvalio.pdf.util;

import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.viewer.PdfViewer;

/**
 * Decides whether content of a document may be copied from the viewer.
 */
public class CopyPermission {

	private CopyPermission() {
	}

	/**
	 * @param document
	 *            the document shown
	 * @param viewer
	 *            the viewer showing it
	 * @return true when the document allows extracting text and graphics, or was opened with
	 *         the owner password
	 */
	public static boolean canCopy(DocumentModel document, PdfViewer viewer) {
		if (document == null) {
			return false;
		}
		PDFPermissions permissions = document.getPermissions();
		return permissions == null || permissions.ownerPasswordEntered() || permissions.isExtractTextGraphicsAllowed();
	}
}
