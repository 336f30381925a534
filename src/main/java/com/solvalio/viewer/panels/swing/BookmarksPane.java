package com.solvalio.viewer.panels.swing;

import com.solvalio.license.LicenseValidator;
import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.actions.PdfAction;
import com.solvalio.viewer.document.ViewerDocument;
import com.solvalio.viewer.panels.BookmarksPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Side pane showing the outline (bookmarks) of the document; choosing an item runs its actions. A search field
 * above the tree selects, from one search to the next, the following item whose title holds the text searched.
 */
public class BookmarksPane extends SidePane implements BookmarksPanel {
	/**
	 * Opens the documents that outline actions point to in another file.
	 */
	public interface RemoteDocumentHandler {
		/**
		 * Opens the given file at the given page number (1-based), in the given viewer or elsewhere.
		 */
		public void openRemoteDocument(PdfViewer viewer, String fileName, int pageNumber);
	}

	private static RemoteDocumentHandler remoteDocumentHandler;

	private final ActionListHandler actionHandler;
	private final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
	private final JTree tree = new JTree(treeModel);
	private final JTextField searchField = new JTextField();
	private DocumentModel document;

	public BookmarksPane(ActionListHandler actionHandler, PdfViewer viewer, SideToolBar sideToolBar, JPanel cardPanel) {
		super(viewer, sideToolBar, cardPanel, "Bookmarks", "Bookmarks", null); //$NON-NLS-1$ //$NON-NLS-2$
		this.actionHandler = actionHandler;
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (e.getNewLeadSelectionPath() != null) {
					runActions((DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent());
				}
			}
		});
		searchField.setToolTipText("Find a bookmark"); //$NON-NLS-1$
		searchField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				findNext(searchField.getText());
			}
		});
		JPanel center = new JPanel(new BorderLayout());
		center.add(searchField, BorderLayout.NORTH);
		center.add(new JScrollPane(tree), BorderLayout.CENTER);
		add(center, BorderLayout.CENTER);
	}

	/**
	 * Returns the handler opening documents in other files, or null to open them in the viewer.
	 */
	public static RemoteDocumentHandler getRemoteDocumentHandler() {
		return remoteDocumentHandler;
	}

	/**
	 * Sets the handler opening documents in other files; null opens them in the viewer.
	 */
	public static void setRemoteDocumentHandler(RemoteDocumentHandler handler) {
		remoteDocumentHandler = handler;
	}

	public boolean isOpen() {
		return isActive() && viewer.isLeftPaneVisible();
	}

	/**
	 * Returns the tree of the outline.
	 */
	public JTree getTree() {
		return tree;
	}

	/**
	 * Returns the field in which bookmarks are searched.
	 */
	public JTextField getSearchField() {
		return searchField;
	}

	/**
	 * Shows the outline of the document: one node per outline item, with its title, under the node of its parent
	 * item; items closed in the document are shown collapsed.
	 * 
	 * @param items
	 *            the form fields of the document; they are not part of the outline and are not listed
	 */
	public void setDocument(DocumentModel document, Vector items) {
		this.document = document;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		Vector open = new Vector();
		try {
			PdfDictionary outlines = document instanceof ViewerDocument ? ((ViewerDocument) document)
					.getOutlineDictionary() : null;
			if (outlines != null) {
				addItems(root, outlines, new HashSet(), open);
			}
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
		treeModel.setRoot(root);
		for (int i = 0; i < open.size(); i++) {
			tree.expandPath(new TreePath(((DefaultMutableTreeNode) open.get(i)).getPath()));
		}
	}

	private void addItems(DefaultMutableTreeNode parent, PdfDictionary parentDict, Set seen, Vector open)
			throws PDFException {
		for (PdfObject o = parentDict.get("First"); o instanceof PdfDictionary && seen.add(o); o = ((PdfDictionary) o) //$NON-NLS-1$
				.get("Next")) { //$NON-NLS-1$
			PdfDictionary item = (PdfDictionary) o;
			PdfObject title = item.get("Title"); //$NON-NLS-1$
			String text = title instanceof PdfString ? ((PdfString) title).getText() : title != null ? title
					.getStringValue() : ""; //$NON-NLS-1$
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new OutlineItem(text, item));
			parent.add(node);
			addItems(node, item, seen, open);
			PdfObject count = item.get("Count"); //$NON-NLS-1$
			if (count != null && count.intValue() > 0 && node.getChildCount() > 0) {
				open.add(node);
			}
		}
	}

	/**
	 * Runs the actions of an outline item: its action (A entry) and the actions that follow it, or a go-to action to
	 * its destination (Dest entry).
	 */
	private void runActions(DefaultMutableTreeNode node) {
		if (!(node.getUserObject() instanceof OutlineItem) || actionHandler == null) {
			return;
		}
		PdfDictionary item = ((OutlineItem) node.getUserObject()).dictionary;
		PdfDocument doc = document instanceof PdfDocument ? (PdfDocument) document : null;
		try {
			Vector actions = new Vector();
			PdfObject a = item.get("A"); //$NON-NLS-1$
			if (a instanceof PdfDictionary) {
				actions = PdfAction.readAll((PdfDictionary) a, doc);
			} else if (item.get("Dest") != null) { //$NON-NLS-1$
				PdfDictionary goTo = new PdfDictionary();
				goTo.put("S", new PdfName("GoTo")); //$NON-NLS-1$ //$NON-NLS-2$
				goTo.put("D", item.get("Dest")); //$NON-NLS-1$ //$NON-NLS-2$
				actions = PdfAction.read(goTo, doc);
			}
			actionHandler.handleActions(actions);
		} catch (PDFException e) {
			viewer.showErrorWithCause(null, e);
		}
	}

	/**
	 * Selects the next item, after the one selected, whose title holds the text (ignoring case), starting again at
	 * the top after the last item.
	 * 
	 * @return true if an item was found
	 */
	public boolean findNext(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		String needle = text.toLowerCase();
		Vector nodes = new Vector();
		for (Enumeration e = ((DefaultMutableTreeNode) treeModel.getRoot()).preorderEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (n.getUserObject() instanceof OutlineItem) {
				nodes.add(n);
			}
		}
		TreePath sel = tree.getSelectionPath();
		int start = sel != null ? nodes.indexOf(sel.getLastPathComponent()) + 1 : 0;
		for (int i = 0; i < nodes.size(); i++) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) nodes.get((start + i) % nodes.size());
			if (n.getUserObject().toString().toLowerCase().indexOf(needle) >= 0) {
				TreePath path = new TreePath(n.getPath());
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if there is no outline item.
	 */
	public boolean isEmpty() {
		return treeModel.getChildCount(treeModel.getRoot()) == 0;
	}

	/**
	 * Removes every outline item.
	 */
	public void clear() {
		document = null;
		treeModel.setRoot(new DefaultMutableTreeNode());
	}

	/**
	 * An outline item: its title and dictionary.
	 */
	private static class OutlineItem {
		final String title;
		final PdfDictionary dictionary;

		OutlineItem(String title, PdfDictionary dictionary) {
			this.title = title;
			this.dictionary = dictionary;
		}

		@Override
		public String toString() {
			return title;
		}
	}
}
