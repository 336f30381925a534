package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panels.SignaturesPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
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
		JList list = new JList(signatureModel);
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(l, describe(value), index, isSelected, cellHasFocus);
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/**
	 * Returns the text listed for a signature field: its name, and who signed it or that it is not signed.
	 */
	static String describe(Object value) {
		if (!(value instanceof SignatureField)) {
			return String.valueOf(value);
		}
		SignatureField f = (SignatureField) value;
		String name = f instanceof FormField ? ((FormField) f).getFullFieldName() : null;
		String state = f.isSigned() ? "Signed by " + f.getSignerName() : "Not signed"; //$NON-NLS-1$ //$NON-NLS-2$
		return name != null ? name + ": " + state : state; //$NON-NLS-1$
	}

	/**
	 * Lists the signature fields of the document.
	 */
	public void setDocument(DocumentModel document) {
		signatureModel.clear();
		AcroFormModel form = document != null ? document.getAcroForm() : null;
		if (form != null) {
			Vector fields = form.getSignatureFields();
			for (int i = 0; i < fields.size(); i++) {
				signatureModel.addElement(fields.get(i));
			}
		}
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
