package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panels.AttachmentsPanel;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Side pane listing the files attached to the document; opening, saving, adding and deleting go to the attachment
 * handler.
 */
public class AttachmentsPane extends SidePane implements AttachmentsPanel {
	private final AttachmentHandler handler;
	private final boolean editable;
	private final DefaultListModel fileModel = new DefaultListModel();

	/**
	 * @param editable
	 *            true to offer adding and deleting files
	 */
	public AttachmentsPane(AttachmentHandler handler, boolean editable, PdfViewer viewer, SideToolBar sideToolBar,
			JPanel cardPanel) {
		super(viewer, sideToolBar, cardPanel, "Attachments", "Attachments", null); //$NON-NLS-1$ //$NON-NLS-2$
		this.handler = handler;
		this.editable = editable;
		add(new JScrollPane(new JList(fileModel)), BorderLayout.CENTER);
	}

	/**
	 * Lists the files attached to the document.
	 */
	public void setDocument(DocumentModel document) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Returns true if no file is listed.
	 */
	public boolean isEmpty() {
		return fileModel.isEmpty();
	}

	/**
	 * Removes every file from the list.
	 */
	public void clear() {
		fileModel.clear();
	}
}
