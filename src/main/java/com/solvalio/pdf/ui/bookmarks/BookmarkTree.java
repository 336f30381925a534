package com.solvalio.pdf.ui.bookmarks;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.document.DocumentItem;
import com.solvalio.pdf.annotation.BaseAnnotation;
import com.solvalio.pdf.notes.AnnotationModel;
import com.solvalio.pdf.util.ItemChange;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree of the annotations of a document: below the hidden root one node per page, whose user object is the page
 * number (1-based) as an Integer, and below each page node its annotations.
 */
public class BookmarkTree extends JTree {

	public BookmarkTree() {
		super(new DefaultTreeModel(new DefaultMutableTreeNode()));
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				return super.getTreeCellRendererComponent(tree, label(value), sel, expanded, leaf, row, hasFocus);
			}
		});
	}

	/**
	 * Returns the text shown for a node: "Page n" for a page, the kind and text of an annotation.
	 */
	static String label(Object node) {
		Object o = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node;
		if (o instanceof Integer) {
			return "Page " + o; //$NON-NLS-1$
		}
		if (o instanceof AnnotationModel) {
			String kind = o instanceof Annotation ? ((Annotation) o).getDisplayName() : ""; //$NON-NLS-1$
			String text = ((AnnotationModel) o).getContents();
			if (text == null || text.length() == 0) {
				return kind;
			}
			text = text.replace('\r', ' ').replace('\n', ' ');
			if (text.length() > 60) {
				text = text.substring(0, 60) + "..."; //$NON-NLS-1$
			}
			return kind.length() > 0 ? kind + ": " + text : text; //$NON-NLS-1$
		}
		return o != null ? o.toString() : ""; //$NON-NLS-1$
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
	 * Returns the node of the page with the given number (1-based), or null.
	 */
	public DefaultMutableTreeNode findPageNode(int pageNumber) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
		for (int i = 0; root != null && i < root.getChildCount(); i++) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) root.getChildAt(i);
			if (n.getUserObject() instanceof Integer && ((Integer) n.getUserObject()).intValue() == pageNumber) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Returns the node showing the given object, at any depth, or null.
	 */
	public DefaultMutableTreeNode findNode(Object userObject) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
		for (Enumeration e = root.preorderEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (n.getUserObject() == userObject) {
				return n;
			}
		}
		return null;
	}

	private DefaultMutableTreeNode findAnnotationNode(BaseAnnotation annotation, int pageIndex) {
		DefaultMutableTreeNode page = findPageNode(pageIndex + 1);
		if (page != null) {
			for (Enumeration e = page.preorderEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				if (n.getUserObject() == annotation) {
					return n;
				}
			}
		}
		return findNode(annotation);
	}

	/**
	 * Returns true if the node of the annotation on the page at the given index is expanded.
	 */
	public boolean isExpanded(BaseAnnotation annotation, int pageIndex) {
		DefaultMutableTreeNode n = findAnnotationNode(annotation, pageIndex);
		return n != null && isExpanded(new TreePath(n.getPath()));
	}

	/**
	 * Expands the nodes down to the node of the annotation on the page at the given index.
	 */
	public void setExpanded(BaseAnnotation annotation, int pageIndex) {
		DefaultMutableTreeNode n = findAnnotationNode(annotation, pageIndex);
		if (n != null) {
			TreePath path = new TreePath(n.getPath());
			makeVisible(path);
			if (!n.isLeaf()) {
				expandPath(path);
			}
		}
	}

	/**
	 * Selects the node of the given page.
	 */
	public void selectPage(int pageNumber) {
		DefaultMutableTreeNode n = findPageNode(pageNumber);
		if (n != null) {
			TreePath path = new TreePath(n.getPath());
			setSelectionPath(path);
			scrollPathToVisible(path);
		}
	}

	/**
	 * Updates the nodes of an item of the document after it changed.
	 */
	public void refreshItem(DocumentItem item, ItemChange change) {
		DefaultMutableTreeNode n = findNode(item);
		if (n != null) {
			((DefaultTreeModel) getModel()).nodeChanged(n);
		}
	}

	/**
	 * Prints the tree, as it is shown, over as many sheets as it needs.
	 * 
	 * @param options
	 *            print options, 0 for the defaults (the print dialog is shown first)
	 */
	public void print(int options) {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(new Printable() {
			@Override
			public int print(Graphics g, PageFormat pf, int pageIndex) {
				double pageHeight = pf.getImageableHeight();
				int height = getPreferredSize().height;
				if (pageIndex * pageHeight >= height) {
					return NO_SUCH_PAGE;
				}
				Graphics2D g2 = (Graphics2D) g;
				g2.translate(pf.getImageableX(), pf.getImageableY() - pageIndex * pageHeight);
				g2.clipRect(0, (int) (pageIndex * pageHeight), (int) pf.getImageableWidth(), (int) pageHeight);
				printAll(g2);
				return PAGE_EXISTS;
			}
		});
		try {
			if (options != 0 || job.printDialog()) {
				job.print();
			}
		} catch (PrinterException e) {
			LicenseValidator.logDebugException(e);
		}
	}
}
