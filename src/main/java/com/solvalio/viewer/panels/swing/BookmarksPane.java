package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panels.BookmarksPanel;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Side pane showing the outline (bookmarks) of the document; choosing an item runs its actions.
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

	public BookmarksPane(ActionListHandler actionHandler, PdfViewer viewer, SideToolBar sideToolBar, JPanel cardPanel) {
		super(viewer, sideToolBar, cardPanel, "Bookmarks", "Bookmarks", null); //$NON-NLS-1$ //$NON-NLS-2$
		this.actionHandler = actionHandler;
		tree.setRootVisible(false);
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	/**
	 * Returns the handler opening documents in other files, or null to open them in the viewer.
	 */
	public static RemoteDocumentHandler getRemoteDocumentHandler() {
		return remoteDocumentHandler;
	}

	public boolean isOpen() {
		return isActive() && viewer.isLeftPaneVisible();
	}

	/**
	 * Shows the outline of the document.
	 */
	public void setDocument(DocumentModel document, Vector items) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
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
		treeModel.setRoot(new DefaultMutableTreeNode());
	}
}
