package com.solvalio.viewer.panels.swing;

import com.solvalio.page.PdfPage;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.model.PageModel;
import com.solvalio.pdf.ui.bookmarks.PageListModel;
import com.solvalio.pdf.ui.bookmarks.PageThumbnail;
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
	private final JScrollPane scroll;

	public PagesPane(PdfViewer viewer, SideToolBar sideToolBar, JPanel cardPanel) {
		super(viewer, sideToolBar, cardPanel, "Pages", "Pages", null); //$NON-NLS-1$ //$NON-NLS-2$
		thumbnailList = new ThumbnailList(viewer);
		scroll = new JScrollPane(thumbnailList);
		add(scroll, BorderLayout.CENTER);
	}

	@Override
	public ThumbnailList getThumbnailList() {
		return thumbnailList;
	}

	/**
	 * Shows the thumbnails of the pages of the document.
	 */
	public void setDocument(DocumentModel document) {
		clear();
		for (int i = 0; i < document.getPageCount(); i++) {
			thumbnailList.getPageModel().addPage(createThumbnail(document.getPage(i)));
		}
		setHasContent(document.getPageCount() > 0);
		setTabEnabled(document.getPageCount() > 0);
	}

	private PageThumbnail createThumbnail(PageModel page) {
		return new PageThumbnail(page instanceof PdfPage ? (PdfPage) page : null, thumbnailWidth, thumbnailWidth * 2,
				thumbnailList, scroll.getViewport());
	}

	/**
	 * Removes every thumbnail.
	 */
	public void clear() {
		PageListModel model = thumbnailList.getPageModel();
		for (int i = 0; i < model.getSize(); i++) {
			((PageThumbnail) model.getElementAt(i)).dispose();
		}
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
		thumbnailList.getPageModel().insertPage(pageIndex, createThumbnail(page));
	}

	/**
	 * Renders again the thumbnail of a page whose content changed.
	 */
	public void refreshPage(PageModel page, int pageIndex) {
		PageListModel model = thumbnailList.getPageModel();
		if (pageIndex >= 0 && pageIndex < model.getSize()) {
			((PageThumbnail) model.getElementAt(pageIndex)).markDirty();
			model.pageChanged(pageIndex);
		}
	}

	/**
	 * Removes the thumbnail of a page removed from the document.
	 */
	public void removePage(int pageIndex) {
		PageListModel model = thumbnailList.getPageModel();
		if (pageIndex >= 0 && pageIndex < model.getSize()) {
			((PageThumbnail) model.removePage(pageIndex)).dispose();
		}
	}

	/**
	 * Updates the thumbnail of a page whose size or rotation changed.
	 */
	public void updatePage(int pageIndex) {
		PageListModel model = thumbnailList.getPageModel();
		if (pageIndex >= 0 && pageIndex < model.getSize()) {
			((PageThumbnail) model.getElementAt(pageIndex)).resize(thumbnailWidth, thumbnailWidth * 2);
			model.pageChanged(pageIndex);
		}
	}
}
