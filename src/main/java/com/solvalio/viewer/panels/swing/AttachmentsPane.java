/*
 * Lists a document's embedded files in a Swing list and passes the user's open, save, add and
 * delete requests to the AttachmentHandler. setDocument refills the list model from the document's
 * attached files, and the renderer shows each entry by its file name. A double click or the Open
 * button opens the selected entry, and Save saves it. When the pane is editable, Add shows a file
 * chooser if the handler accepts new files, and Delete drops an entry from the list once the
 * handler reports it deleted.
 */
package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.document.ViewerDocument;
import com.solvalio.viewer.panels.AttachmentsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Side pane listing the files attached to the document; opening, saving, adding and deleting go to the attachment
 * handler. A double click opens a file.
 */
public class AttachmentsPane extends SidePane implements AttachmentsPanel {
	private final AttachmentHandler handler;
	private final boolean editable;
	/**
	 * Holds the objects returned by getAttachedFiles; getSelectedFile ignores any entry that is
	 * not an IEmbeddedFile.
	 */
	private final DefaultListModel fileModel = new DefaultListModel();
	private final JList fileList = new JList(fileModel);

	/**
	 * @param editable
	 *            true to offer adding and deleting files
	 */
	public AttachmentsPane(AttachmentHandler handler, boolean editable, PdfViewer viewer, SideToolBar sideToolBar,
			JPanel cardPanel) {
		super(viewer, sideToolBar, cardPanel, "Attachments", "Attachments", null); //$NON-NLS-1$ //$NON-NLS-2$
		this.handler = handler;
		this.editable = editable;
		fileList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Entries that are not IEmbeddedFile are rendered as they are.
				Object text = value instanceof IEmbeddedFile ? ((IEmbeddedFile) value).getFileName() : value;
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		fileList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// getSelectedFile is null when nothing is selected, so a double click on an empty
				// list does nothing.
				if (e.getClickCount() == 2 && getSelectedFile() != null) {
					AttachmentsPane.this.handler.openFile(getSelectedFile());
				}
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		buttons.add(button("Open", new ActionListener() { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getSelectedFile() != null) {
					AttachmentsPane.this.handler.openFile(getSelectedFile());
				}
			}
		}));
		buttons.add(button("Save", new ActionListener() { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getSelectedFile() != null) {
					AttachmentsPane.this.handler.saveFile(getSelectedFile());
				}
			}
		}));
		// The flag is fixed at construction, so a read-only pane never gets the Add and Delete
		// buttons.
		if (editable) {
			buttons.add(button("Add", new ActionListener() { //$NON-NLS-1$
				@Override
				public void actionPerformed(ActionEvent e) {
					addFile();
				}
			}));
			buttons.add(button("Delete", new ActionListener() { //$NON-NLS-1$
				@Override
				public void actionPerformed(ActionEvent e) {
					IEmbeddedFile f = getSelectedFile();
					// The handler is not called without a selection, and the entry stays listed
					// when deleteFile returns false.
					if (f != null && AttachmentsPane.this.handler.deleteFile(f)) {
						fileModel.removeElement(f);
					}
				}
			}));
		}
		JPanel center = new JPanel(new BorderLayout());
		center.add(buttons, BorderLayout.NORTH);
		center.add(new JScrollPane(fileList), BorderLayout.CENTER);
		add(center, BorderLayout.CENTER);
	}

	private static JButton button(String text, ActionListener l) {
		JButton b = new JButton(text);
		// A non-focusable button leaves keyboard focus where it was, for example on the list.
		b.setFocusable(false);
		b.addActionListener(l);
		return b;
	}

	private void addFile() {
		// When the handler refuses, no dialog is shown.
		if (!handler.canAddFiles()) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		// Cancelling or closing the chooser attaches nothing.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			handler.addFile(f);
		}
	}

	/**
	 * Returns the file selected in the list, or null.
	 */
	public IEmbeddedFile getSelectedFile() {
		Object o = fileList.getSelectedValue();
		// Returns null both for no selection and for a selected value that is not an
		// IEmbeddedFile.
		return o instanceof IEmbeddedFile ? (IEmbeddedFile) o : null;
	}

	/**
	 * Lists the files attached to the document.
	 */
	public void setDocument(DocumentModel document) {
		// Clearing first means a document that is not a ViewerDocument leaves the list empty;
		// switching from a document with three files to a plain DocumentModel shows none.
		fileModel.clear();
		if (document instanceof ViewerDocument) {
			List files = ((ViewerDocument) document).getAttachedFiles();
			for (int i = 0; i < files.size(); i++) {
				fileModel.addElement(files.get(i));
			}
		}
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
