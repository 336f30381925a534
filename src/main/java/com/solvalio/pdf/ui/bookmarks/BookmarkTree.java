package com.solvalio.pdf.ui.bookmarks;

import com.solvalio.pdf.document.DocumentItem;
import com.solvalio.pdf.annotation.BaseAnnotation;
import com.solvalio.pdf.util.ItemChange;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree of the annotations of a document: below the hidden root one node per page, whose user object is the page
 * number (1-based) as an Integer, and below each page node its annotations.
 */
public class BookmarkTree extends JTree {

	public BookmarkTree() {
		super(new DefaultTreeModel(new DefaultMutableTreeNode()));
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	/**
	 * Returns true if the tree holds no page node.
	 */
	public boolean isEmpty() {
		Object root = getModel().getRoot();
		return root == null || getModel().getChildCount(root) == 0;
	}

	/**
	 * Expands every node.
	 */
	public void expandAll() {
		for (int i = 0; i < getRowCount(); i++) {
			expandRow(i);
		}
	}

	/**
	 * Collapses every node.
	 */
	public void collapseAll() {
		for (int i = getRowCount() - 1; i >= 0; i--) {
			collapseRow(i);
		}
	}

	/**
	 * Shows the tree again after its nodes changed.
	 */
	public void reload() {
		((DefaultTreeModel) getModel()).reload();
	}

	/**
	 * Returns true if the node of the annotation on the page at the given index is expanded.
	 */
	public boolean isExpanded(BaseAnnotation annotation, int pageIndex) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Expands the nodes down to the node of the annotation on the page at the given index.
	 */
	public void setExpanded(BaseAnnotation annotation, int pageIndex) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Selects the node of the given page.
	 */
	public void selectPage(int pageNumber) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Updates the nodes of an item of the document after it changed.
	 */
	public void refreshItem(DocumentItem item, ItemChange change) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Prints the tree.
	 * 
	 * @param options
	 *            print options, 0 for the defaults
	 */
	public void print(int options) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
