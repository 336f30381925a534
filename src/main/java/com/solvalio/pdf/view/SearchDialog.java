package com.solvalio.pdf.view;

import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.viewer.PdfViewer;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Dialog searching the text of the document shown in the viewer.
 */
public class SearchDialog extends JDialog {
	private final PdfViewer viewer;
	private DocumentModel document;

	public SearchDialog(Window owner, PdfViewer viewer) {
		super(owner);
		this.viewer = viewer;
	}

	/**
	 * Sets the document to search.
	 */
	public void setDocument(DocumentModel document) {
		this.document = document;
	}

	/**
	 * Shows the dialog for the given document.
	 */
	public void open(DocumentModel document) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Searches the document for the given text and shows the results.
	 */
	public void search(String text) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Hides the dialog.
	 */
	public void close() {
		setVisible(false);
	}
}
