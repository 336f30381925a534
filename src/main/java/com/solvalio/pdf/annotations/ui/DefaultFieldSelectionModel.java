package com.solvalio.pdf.annotations.ui;

import com.solvalio.pdf.annotations.FieldSelectionModel;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.viewer.PdfViewer;

/**
 * The selection of annotation components in a viewer, for the document the viewer shows.
 */
public class DefaultFieldSelectionModel extends FieldSelectionModel {
	private final PdfViewer viewer;
	private DocumentModel document;

	public DefaultFieldSelectionModel(PdfViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @return the viewer the selection belongs to
	 */
	public PdfViewer getViewer() {
		return viewer;
	}

	/**
	 * @return the document shown, or null
	 */
	public DocumentModel getDocument() {
		return document;
	}

	/**
	 * Sets the document shown; the selection of the previous document is cleared.
	 */
	public void setDocument(DocumentModel document) {
		if (this.document != document) {
			clear();
		}
		this.document = document;
	}
}
