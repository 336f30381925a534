package com.solvalio.viewer.panels.swing;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.annotation.LinkAnnotation;
import com.solvalio.pdf.annotation.PopupAnnotation;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.ui.bookmarks.BookmarkSearchPanel;
import com.solvalio.pdf.ui.bookmarks.BookmarkTree;
import com.solvalio.pdf.util.ProgressListener;
import com.solvalio.pdf.view.PageNavigator;
import com.solvalio.pdf.view.PdfController;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.pdf.view.ViewerSplitPane;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panels.AnnotationsPanel;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Pane below the pages listing the comments (annotations other than links, form fields and popups) of the document,
 * page by page, in a tree that can be searched. It is shown in the lower side of the annotation split and toggled by
 * the annotations button of the side tool bar. Choosing a comment shows it on its page.
 */
public class AnnotationsPane extends SidePane implements AnnotationsPanel {
	private final ViewerSplitPane split;
	private final BookmarkSearchPanel panel;
	private DocumentModel document;

	public AnnotationsPane(PdfViewer viewer, SideToolBar sideToolBar, JPanel cardPanel, ViewerSplitPane split) {
		super(viewer, sideToolBar, cardPanel, "Annotations", "Annotations", sideToolBar.getAnnotationsButton()); //$NON-NLS-1$ //$NON-NLS-2$
		this.split = split;
		panel = new BookmarkSearchPanel(viewer, new PdfController(viewer), cardPanel, new PageNavigator(viewer));
		panel.getToolbar().getCloseButton().setVisible(false);
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * Returns the panel holding the tree of the comments.
	 */
	public BookmarkSearchPanel getPanel() {
		return panel;
	}

	private BookmarkTree getTree() {
		return (BookmarkTree) panel.getTree();
	}

	private DefaultMutableTreeNode getRoot() {
		return (DefaultMutableTreeNode) getTree().getModel().getRoot();
	}

	/**
	 * Shows or hides the pane below the pages.
	 */
	@Override
	public void setActive(boolean active) {
		split.setRightVisible(active);
		getTabButton().setSelected(active);
	}

	/**
	 * Returns true if an annotation is listed as a comment.
	 */
	static boolean isComment(Object annotation) {
		return annotation instanceof AnnotationImpl && !(annotation instanceof Widget)
				&& !(annotation instanceof LinkAnnotation) && !(annotation instanceof PopupAnnotation);
	}

	/**
	 * Lists the comments of the document, reporting the progress.
	 */
	public void setDocument(DocumentModel document, ProgressListener progress) {
		this.document = document;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		int count = document != null ? document.getPageCount() : 0;
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode page = pageNode(i);
			if (page.getChildCount() > 0) {
				root.add(page);
			}
			if (progress != null) {
				progress.setProgress((i + 1) * 100 / count);
			}
		}
		((DefaultTreeModel) getTree().getModel()).setRoot(root);
	}

	private DefaultMutableTreeNode pageNode(int pageIndex) {
		DefaultMutableTreeNode page = new DefaultMutableTreeNode(Integer.valueOf(pageIndex + 1));
		try {
			Vector annots = document.getPage(pageIndex).getAnnotations();
			for (int j = 0; annots != null && j < annots.size(); j++) {
				if (isComment(annots.get(j))) {
					page.add(new DefaultMutableTreeNode(annots.get(j)));
				}
			}
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
		return page;
	}

	/**
	 * Adds an annotation of the given page; returns true if it is listed.
	 */
	public boolean addAnnotation(AnnotationImpl annotation, int pageIndex) {
		if (!isComment(annotation) || getTree().findNode(annotation) != null) {
			return false;
		}
		DefaultTreeModel model = (DefaultTreeModel) getTree().getModel();
		DefaultMutableTreeNode page = getTree().findPageNode(pageIndex + 1);
		if (page == null) {
			page = new DefaultMutableTreeNode(Integer.valueOf(pageIndex + 1));
			DefaultMutableTreeNode root = getRoot();
			int at = 0;
			while (at < root.getChildCount()
					&& ((Integer) ((DefaultMutableTreeNode) root.getChildAt(at)).getUserObject()).intValue() < pageIndex + 1) {
				at++;
			}
			model.insertNodeInto(page, root, at);
		}
		model.insertNodeInto(new DefaultMutableTreeNode(annotation), page, page.getChildCount());
		return true;
	}

	/**
	 * Shows an annotation of the given page again after it changed.
	 */
	public void updateAnnotation(AnnotationImpl annotation, int pageIndex) {
		DefaultMutableTreeNode n = getTree().findNode(annotation);
		if (n != null) {
			((DefaultTreeModel) getTree().getModel()).nodeChanged(n);
		} else {
			addAnnotation(annotation, pageIndex);
		}
	}

	/**
	 * Lists the annotations of the given page again.
	 */
	public void refreshPage(int pageIndex) {
		if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount()) {
			return;
		}
		DefaultTreeModel model = (DefaultTreeModel) getTree().getModel();
		DefaultMutableTreeNode old = getTree().findPageNode(pageIndex + 1);
		int at = old != null ? getRoot().getIndex(old) : -1;
		if (old != null) {
			model.removeNodeFromParent(old);
		}
		DefaultMutableTreeNode page = pageNode(pageIndex);
		if (page.getChildCount() > 0) {
			if (at < 0) {
				at = 0;
				while (at < getRoot().getChildCount()
						&& ((Integer) ((DefaultMutableTreeNode) getRoot().getChildAt(at)).getUserObject()).intValue() < pageIndex + 1) {
					at++;
				}
			}
			model.insertNodeInto(page, getRoot(), at);
		}
	}

	/**
	 * Returns true if no annotation is listed.
	 */
	public boolean isEmpty() {
		return panel.isEmpty();
	}

	/**
	 * Removes every annotation from the list.
	 */
	public void clear() {
		document = null;
		((DefaultTreeModel) getTree().getModel()).setRoot(new DefaultMutableTreeNode());
	}
}
