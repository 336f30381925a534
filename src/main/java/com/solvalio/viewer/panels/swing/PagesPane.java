package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.model.PageModel;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panels.PagesPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Side pane showing the page thumbnails; choosing a thumbnail shows its page.
 */
public class PagesPane extends SidePane implements PagesPanel {
	/**
	 * Divider location of the left split saved when the pane was hidden, 0 if none.
	 */
	public int savedDividerLocation = 0;

	/**
	 * Width of the thumbnails in pixels.
	 */
	public int thumbnailWidth = 100;

	private final ThumbnailList thumbnailList;

	public PagesPane(PdfViewer viewer, SideToolBar sideToolBar, JPanel cardPanel) {
		super(viewer, sideToolBar, cardPanel, "Pages", "Pages", null); //$NON-NLS-1$ //$NON-NLS-2$
		thumbnailList = new ThumbnailList(viewer);
		add(new JScrollPane(thumbnailList), BorderLayout.CENTER);
	}

	@Override
	public ThumbnailList getThumbnailList() {
		return thumbnailList;
	}

	/**
	 * Shows the thumbnails of the pages of the document.
	 */
	public void setDocument(DocumentModel document) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Removes every thumbnail.
	 */
	public void clear() {
		thumbnailList.clearPages();
	}

	/**
	 * Selects the thumbnail of the page at the given index without moving the viewer.
	 */
	public void setSelectedPage(int pageIndex) {
		thumbnailList.setSelectionEnabled(false);
		thumbnailList.setSelectedIndex(pageIndex);
		thumbnailList.setSelectionEnabled(true);
	}

	/**
	 * Adds the thumbnail of a page inserted at the given index.
	 */
	public void insertPage(PageModel page, int pageIndex) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Renders again the thumbnail of a page whose content changed.
	 */
	public void refreshPage(PageModel page, int pageIndex) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Removes the thumbnail of a page removed from the document.
	 */
	public void removePage(int pageIndex) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Updates the thumbnail of a page whose size or rotation changed.
	 */
	public void updatePage(int pageIndex) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
