/*
 * Lists a document's pages as wrapped cells drawn by PageCellRenderer over a PageListModel, and
 * turns a single-page selection into navigation through the viewer's goToPage.
 */
package com.solvalio.pdf.ui.bookmarks;

import com.solvalio.viewer.PdfViewer;

import java.awt.Dimension;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PageList extends JList implements ListSelectionListener {
	private PdfViewer app = null;
	/**
	 * When false, selection changes don't navigate, so callers can change the selection without
	 * moving the viewer.
	 */
	private boolean selectionEnabled = true;

	public PageList(PdfViewer pdfApp) {
		app = pdfApp;
		setMinimumSize(new Dimension(0, 0));

		setBorder(new EmptyBorder(0, 10, 0, 10));

		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a visible row count of -1 makes the list fill the available width
		// with as many cells per row as fit.
		setVisibleRowCount(-1);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		addListSelectionListener(this);
		setCellRenderer(new PageCellRenderer());

		setModel(new PageListModel());
	}

	public void setThumbnailMode(boolean thumbnailsMode) {
		((PageCellRenderer) getCellRenderer()).setThumbnailMode(thumbnailsMode);
		repaint();
	}

	public void clearPages() {
		((PageListModel) getModel()).removeAllPages();
	}

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}

	public void setSelectedIndex(int selected) {
		super.setSelectedIndex(selected);
		// Also scrolls the list so that the selected cell is visible.
		ensureIndexIsVisible(selected);
	}

	public PageListModel getPageModel() {
		return (PageListModel) getModel();
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Ignores intermediate drag updates, disabled selection and multi-page selections. For a
		// single selection, the zero-based index becomes a one-based page, so index 0 goes to page
		// 1.
		if (e.getValueIsAdjusting() || !selectionEnabled) {
			return;
		}
		if (getSelectedIndices().length > 1) {
			return;
		}

		int index = getSelectedIndex();
		if (index >= 0) {
			// Go to page in PDF
			app.goToPage(index + 1);
		}
	}
}
