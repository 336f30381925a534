package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panels.SignaturesPanel;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Side pane listing the signature fields of the document.
 */
public class SignaturesPane extends SidePane implements SignaturesPanel {
	private final DefaultListModel signatureModel = new DefaultListModel();

	public SignaturesPane(PdfViewer viewer, SideToolBar sideToolBar, JPanel cardPanel) {
		super(viewer, sideToolBar, cardPanel, "Signatures", "Signatures", null); //$NON-NLS-1$ //$NON-NLS-2$
		add(new JScrollPane(new JList(signatureModel)), BorderLayout.CENTER);
	}

	/**
	 * Lists the signature fields of the document.
	 */
	public void setDocument(DocumentModel document) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Adds a signature field to the list.
	 */
	public void addSignature(SignatureField field) {
		signatureModel.addElement(field);
	}

	/**
	 * Shows the signature field again after it changed.
	 */
	public void updateSignature(SignatureField field) {
		int index = signatureModel.indexOf(field);
		if (index >= 0) {
			signatureModel.set(index, field);
		}
	}

	/**
	 * Returns true if no signature field is listed.
	 */
	public boolean isEmpty() {
		return signatureModel.isEmpty();
	}

	/**
	 * Removes every signature field from the list.
	 */
	public void clear() {
		signatureModel.clear();
	}
}
