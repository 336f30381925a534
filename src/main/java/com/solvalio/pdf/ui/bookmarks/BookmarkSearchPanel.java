/*
 * Shows a page-grouped tree of annotations in a side panel, with toolbar buttons to expand,
 * collapse and print it, and a text search over annotation contents. Tree selection changes flow
 * out to the controller through valueChanged. Selection events from the controller's selection
 * manager flow back in through selectItem, deselectItems, selectItems and expandItems, which
 * locate nodes with findNode. A search fills matches with tree nodes in depth-first order and
 * keeps currentMatch as the cursor that the previous and next buttons move. Toolbar widgets are
 * built lazily by their getters and routed to actionPerformed by their action command strings.
 */
package com.solvalio.pdf.ui.bookmarks;

import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.ui.PanelToolbar;
import com.solvalio.viewer.ui.SearchablePanel;
import com.solvalio.pdf.document.DocumentItem;
import com.solvalio.pdf.notes.AnnotationItem;
import com.solvalio.pdf.notes.AnnotationModel;
import com.solvalio.pdf.notes.AnnotationSelectionListener;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.annotation.BaseAnnotation;
import com.solvalio.pdf.notes.view.AnnotationView;
import com.solvalio.pdf.notes.view.AnnotationViewListener;
import com.solvalio.pdf.util.ItemChange;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.view.PageNavigator;
import com.solvalio.pdf.view.PdfController;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Acts at once as the tree's selection listener, the toolbar's action listener and an annotation
 * selection listener, so selection sync in both directions passes through this one object.
 */
public class BookmarkSearchPanel extends SidePanel implements ActionListener, TreeSelectionListener, SearchablePanel,
		AnnotationSelectionListener, AnnotationViewListener {
	private BookmarkTree tree;
	private com.solvalio.pdf.view.ToolbarButton expandButton, collapseButton, printButton;
	/**
	 * Action command strings: each getter sets one on its widget and actionPerformed branches on
	 * it, so a widget and its branch must use the same field.
	 */
	private String collapseCommand = "CollapseAll"; //$NON-NLS-1$
	private String expandCommand = "ExpandAll"; //$NON-NLS-1$
	private String printCommand = "Print"; //$NON-NLS-1$
	private SidePanelToolbar toolbar;
	private com.solvalio.pdf.view.ToolbarButton searchOptionsButton, previousButton, nextButton;
	private com.solvalio.pdf.view.HintTextField searchField;
	/**
	 * Tree nodes whose annotation contents matched the last search, in the order the tree was
	 * walked; each search replaces the list.
	 */
	private Vector matches;
	/**
	 * Index into matches of the match now selected; search resets it to -1 until the first match
	 * is shown.
	 */
	private int currentMatch;
	private String toolbarSearchCommand = "ToolbarSearch"; //$NON-NLS-1$
	private String searchPreviousCommand = "SearchPrevious"; //$NON-NLS-1$
	private String searchNextCommand = "SearchNext"; //$NON-NLS-1$
	private String searchOptionsCommand = "SearchOptions"; //$NON-NLS-1$
	private JCheckBoxMenuItem caseSensitiveItem, wholeWordsItem;
	private JPopupMenu optionsMenu;
	private PageNavigator navigator;

	public BookmarkSearchPanel(PdfViewer pdfApp, PdfController pdfController, JPanel mainPanel, PageNavigator navigator) {
		super(pdfApp, pdfController, mainPanel);
		this.navigator = navigator;

		// Registers for annotation selection events from the controller, which arrive in
		// selectItem, deselectItems, selectItems and expandItems.
		controller.getSelectionManager().addSelectionListener(this);

		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0, 0));
		setFocusable(true);

		// The toolbar sits at the top, and the tree fills the rest of the panel inside a scroll
		// pane.
		add((JComponent) getToolbar(), BorderLayout.PAGE_START);

		JScrollPane treeScrollPane = new JScrollPane();
		tree = new BookmarkTree();
		tree.addTreeSelectionListener(this);
		treeScrollPane.add(tree);
		treeScrollPane.setViewportView(tree);
		add(treeScrollPane, BorderLayout.CENTER);

		treeScrollPane.setFocusable(true);
		tree.setFocusable(true);
	}

	/**
	 * Return true if the tree is empty
	 */
	public boolean isEmpty() {
		// With no tree, the panel counts as empty.
		if (tree != null) {
			return tree.isEmpty();
		} else {
			return true;
		}
	}

	/**
	 * Return true if a given node is expanded in the tree
	 */
	public boolean isExpanded(BaseAnnotation annot, int pageIndex) {
		if (tree != null) {
			return tree.isExpanded(annot, pageIndex);
		} else {
			return false;
		}
	}

	/**
	 * Expand the tree node containing the given annotation
	 */
	public void setExpanded(BaseAnnotation annot, int pageIndex) {
		if (tree != null) {
			tree.setExpanded(annot, pageIndex);
		}
	}

	/**
	 * Reload the tree
	 */
	public void reloadTree() {
		if (tree != null) {
			tree.reload();
		}
	}

	protected String getIconName() {
		return null;
	}

	public void selectPage(int pageNum) {
		if (tree != null) {
			tree.selectPage(pageNum);
		}
	}

	public void refreshItem(DocumentItem item, ItemChange event) {
		if (tree != null) {
			tree.refreshItem(item, event);
		}
	}

	/**
	 * Update the annotation selection to match the annotations selected or deselected in the tree
	 */
	public void valueChanged(javax.swing.event.TreeSelectionEvent event) {
		// Added and removed paths are first sorted into two lists, then every deselection is sent
		// to the controller before any selection. Only nodes whose user object is an
		// AnnotationModel count, so page nodes are skipped. A removed path is passed on only when
		// its annotation has no parent, so deselecting a nested annotation's node is not forwarded
		// to the controller.
		if (event.getSource() instanceof BookmarkTree && event.getPaths() != null) {

			Vector addedSel = new Vector();
			Vector removedSel = new Vector();

			for (int i = 0; i < event.getPaths().length; i++) {
				if (((DefaultMutableTreeNode) event.getPaths()[i].getLastPathComponent()).getUserObject() instanceof AnnotationModel) {
					if (event.isAddedPath(i)) {
						addedSel.add(((DefaultMutableTreeNode) event.getPaths()[i].getLastPathComponent()).getUserObject());
					} else {
						AnnotationImpl annot = (AnnotationImpl) ((DefaultMutableTreeNode) event.getPaths()[i].getLastPathComponent()).getUserObject();
						if (annot.getParent() == null) {
							removedSel.add(annot);
						}
					}
				}
			}

			for (int i = 0; i < removedSel.size(); i++) {
				controller.deselectAnnotation((AnnotationModel) removedSel.get(i));
			}

			for (int i = 0; i < addedSel.size(); i++) {
				controller.selectAnnotation((AnnotationModel) addedSel.get(i));
			}
		}
	}

	/**
	 * Return the collapse button
	 * 
	 * @return button to collapse all thumbnails
	 */
	public JButton getCollapseButton() {
		// Built once on the first call and cached; later calls return the same button, which the
		// toolbar also holds.
		if (collapseButton == null) {
			collapseButton = new com.solvalio.pdf.view.ToolbarButton(SidePanelToolbar.BUTTON_SIZE);
			collapseButton.setToolTipText(LocalizedStrings.instance.get("Collapse"));
			collapseButton.setIcon(new ImageIcon(getClass().getResource("/images/collapse16.png"))); //$NON-NLS-1$
			collapseButton.setActionCommand(collapseCommand);
			collapseButton.addActionListener(this);
		}

		return collapseButton;
	}

	/**
	 * Return the print button
	 */
	public JButton getPrintButton() {
		if (printButton == null) {
			printButton = new com.solvalio.pdf.view.ToolbarButton(SidePanelToolbar.BUTTON_SIZE);
			printButton.setToolTipText(LocalizedStrings.instance.get("Print"));
			printButton.setIcon(new ImageIcon(getClass().getResource("/images/print16.png"))); //$NON-NLS-1$
			printButton.setActionCommand(printCommand);
			printButton.addActionListener(this);
		}

		return printButton;
	}

	/**
	 * Return the expand button
	 */
	public JButton getExpandButton() {
		if (expandButton == null) {
			expandButton = new com.solvalio.pdf.view.ToolbarButton(SidePanelToolbar.BUTTON_SIZE);
			expandButton.setToolTipText(LocalizedStrings.instance.get("Expand"));
			expandButton.setIcon(new ImageIcon(getClass().getResource("/images/expand16.png"))); //$NON-NLS-1$
			expandButton.setActionCommand(expandCommand);
			expandButton.addActionListener(this);
		}

		return expandButton;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// The first three commands are compared with PdfUtils.stringsEqual. The search commands
		// are compared by reference against the same String fields their widgets were given.
		if (PdfUtils.stringsEqual(e.getActionCommand(), collapseCommand)) {
			collapseAll();
		} else if (PdfUtils.stringsEqual(e.getActionCommand(), expandCommand)) {
			expandAll();
		} else if (PdfUtils.stringsEqual(e.getActionCommand(), printCommand)) {
			print();
		} else if (e.getActionCommand() == toolbarSearchCommand) {
			search();
		} else if (e.getActionCommand() == searchNextCommand) {
			selectNextMatch();
		} else if (e.getActionCommand() == searchPreviousCommand) {
			selectPreviousMatch();
		} else if (e.getActionCommand() == searchOptionsCommand) {
			// The options popup opens directly below the search field, aligned with its left edge.
			getOptionsMenu().show(getSearchField(), 0, getSearchField().getHeight());
		}
	}

	/**
	 * Return the toolbar
	 */
	public PanelToolbar getToolbar() {
		if (toolbar == null) {

			// Layout order: a separator, expand and collapse, a separator, print, a 15-pixel gap
			// and a separator, then the search field followed by the options, previous and next
			// buttons.
			toolbar = new SidePanelToolbar();
			toolbar.getButtonPanel().add(new com.solvalio.pdf.view.ToolbarSeparator(com.solvalio.pdf.view.ToolbarSeparator.DEFAULT_STYLE));
			toolbar.getButtonPanel().add(getExpandButton());
			toolbar.getButtonPanel().add(getCollapseButton());
			toolbar.getButtonPanel().add(new com.solvalio.pdf.view.ToolbarSeparator(com.solvalio.pdf.view.ToolbarSeparator.DEFAULT_STYLE));
			toolbar.getButtonPanel().add(getPrintButton());

			toolbar.getButtonPanel().add(Box.createRigidArea(new Dimension(15, 0)));
			toolbar.getButtonPanel().add(new com.solvalio.pdf.view.ToolbarSeparator(com.solvalio.pdf.view.ToolbarSeparator.DEFAULT_STYLE));

			toolbar.getButtonPanel().add(getSearchField());
			toolbar.getButtonPanel().add(getSearchOptionsButton());
			toolbar.getButtonPanel().add(getPreviousButton());
			toolbar.getButtonPanel().add(getNextButton());
		}
		return toolbar;
	}

	/**
	 * Return the tree
	 */
	public JTree getTree() {
		return tree;
	}

	/**
	 * Print the tree
	 */
	public void print() {
		if (tree != null) {
			tree.print(0);
		}
	}

	/**
	 * Expand all the nodes
	 */
	public void expandAll() {
		if (tree != null) {
			tree.expandAll();
		}
	}

	/**
	 * Collapse all the nodes
	 */
	public void collapseAll() {
		if (tree != null) {
			tree.collapseAll();
		}
	}

	/**
	 * Return the text field used to enter search strings
	 */
	public JTextField getSearchField() {
		if (searchField == null) {
			searchField = new com.solvalio.pdf.view.HintTextField();
			searchField.setHint(LocalizedStrings.instance.get("Find"));
			// Preferred, minimum and maximum sizes are all 120 by 21, so the toolbar's layout can
			// neither stretch nor shrink the field.
			searchField.setPreferredSize(new Dimension(120, 21));
			searchField.setMinimumSize(new Dimension(120, 21));
			searchField.setMaximumSize(new Dimension(120, 21));
			// The small size variant client property takes effect only after updateUI makes the
			// look and feel reinstall the field's UI.
			searchField.putClientProperty("JComponent.sizeVariant", "small"); //$NON-NLS-1$  //$NON-NLS-2$ 
			searchField.updateUI();
			// Pressing Enter in the field fires this command, which runs search.
			searchField.setActionCommand(toolbarSearchCommand);
			searchField.addActionListener(this);
		}
		return searchField;
	}

	/**
	 * Return the search options button
	 * 
	 * @return search options button
	 */
	public JButton getSearchOptionsButton() {
		if (searchOptionsButton == null) {
			searchOptionsButton = new com.solvalio.pdf.view.ToolbarButton(null);
			searchOptionsButton.setToolTipText(LocalizedStrings.instance.get("SearchOptions"));
			searchOptionsButton.setIcon(new ImageIcon(getClass().getResource("/images/down.png"))); //$NON-NLS-1$
			searchOptionsButton.setActionCommand(searchOptionsCommand);
			searchOptionsButton.addActionListener(this);
		}

		return searchOptionsButton;
	}

	/**
	 * Return the previous search button
	 * 
	 * @return previous search button
	 */
	public JButton getPreviousButton() {
		if (previousButton == null) {
			previousButton = new com.solvalio.pdf.view.ToolbarButton(SidePanelToolbar.BUTTON_SIZE);
			previousButton.setToolTipText(LocalizedStrings.instance.get("PreviousOccurence"));
			previousButton.setIcon(new ImageIcon(getClass().getResource("/images/previous16.png"))); //$NON-NLS-1$
			previousButton.setActionCommand(searchPreviousCommand);
			previousButton.addActionListener(this);
			// Starts disabled. Only showMatch enables the previous and next buttons, so they
			// cannot fire before a search has filled matches.
			previousButton.setEnabled(false);
		}

		return previousButton;
	}

	/**
	 * Return the next search button
	 * 
	 * @return next search button
	 */
	public JButton getNextButton() {
		if (nextButton == null) {
			nextButton = new com.solvalio.pdf.view.ToolbarButton(SidePanelToolbar.BUTTON_SIZE);
			nextButton.setToolTipText(LocalizedStrings.instance.get("NextOccurence"));
			nextButton.setIcon(new ImageIcon(getClass().getResource("/images/next16.png"))); //$NON-NLS-1$
			nextButton.setActionCommand(searchNextCommand);
			nextButton.addActionListener(this);
			nextButton.setEnabled(false);
		}

		return nextButton;
	}

	/**
	 * Move to the next match
	 */
	private void selectNextMatch() {
		// Relies on the next button being enabled only when currentMatch + 1 is a valid index in
		// matches.
		showMatch(currentMatch + 1);
	}

	/**
	 * Move to the previous match
	 */
	private void selectPreviousMatch() {
		showMatch(currentMatch - 1);
	}

	/**
	 * Select the node matched.
	 */
	private void showMatch(int matchIdx) {
		// Updates the cursor and the button states before selecting. With 3 matches, index 0
		// disables previous and enables next (1 < 3), while index 2 enables previous and disables
		// next (3 < 3 fails). matchIdx must lie within matches, or the get below throws.
		currentMatch = matchIdx;

		if (matchIdx > 0) {
			getPreviousButton().setEnabled(true);
		} else {
			getPreviousButton().setEnabled(false);
		}

		if (matchIdx + 1 < matches.size()) {
			getNextButton().setEnabled(true);
		} else {
			getNextButton().setEnabled(false);
		}

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) matches.get(matchIdx);
		TreePath path = new TreePath(node.getPath());
		// Setting the tree selection also fires valueChanged on this panel, so the matched
		// annotation is selected in the controller too.
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	/**
	 * Put all the nodes matching the search text in a vector and highlight the first one. If no match found, display a
	 * popup to warn the user. If the text field is left blank, do nothing
	 */
	private void search() {
		// Each search starts from a reset state: no current match, an empty match list and both
		// step buttons disabled, even when the field turns out to be blank.
		currentMatch = -1;
		matches = new Vector();

		getPreviousButton().setEnabled(false);
		getNextButton().setEnabled(false);

		// Retrieve the search options
		boolean caseSensitive = false, wholeWordsOnly = false;
		// getSelectedObjects returns null for an unchecked menu item, so a non-null result means
		// the option is checked.
		if (getCaseSensitiveItem().getSelectedObjects() != null) {
			caseSensitive = true;
		}

		if (getWholeWordsItem().getSelectedObjects() != null) {
			wholeWordsOnly = true;
		}

		// Retrieve the string to search
		String stringToSearch = getSearchField().getText();

		// An empty query stops here without touching the tree selection; a query with no matches
		// clears the selection after the message.
		if (!PdfUtils.isEmpty(stringToSearch)) {

			// Collect matches
			collectMatches(stringToSearch, matches, caseSensitive, wholeWordsOnly);

			if (matches.size() > 0) {
				showMatch(0);
			} else {
				JOptionPane.showMessageDialog(this, LocalizedStrings.instance.get("NoMatchesFound"));
				tree.setSelectionPath(null);
			}
		}
	}

	/**
	 * Collect the nodes matching the search text
	 */
	private void collectMatches(String stringToSearch, Vector matches, boolean caseSensitive, boolean wholeWordsOnly) {
		// Walks the whole tree from its root, so matches come out in depth-first pre-order: each
		// node before its children, and pages in tree order.
		collectMatches(stringToSearch, matches, (DefaultMutableTreeNode) tree.getModel().getRoot(), caseSensitive, wholeWordsOnly);
	}

	/**
	 * Collect the nodes matching the search text
	 */
	private void collectMatches(String stringToSearch, Vector matches, DefaultMutableTreeNode node, boolean caseSensitive, boolean wholeWordsOnly) {
		// Only annotation nodes with non-empty contents are tested, but children are visited for
		// every node, so page nodes and empty annotations still lead to their descendants.
		if (node.getUserObject() instanceof AnnotationModel) {
			AnnotationModel annot = (AnnotationModel) node.getUserObject();
			if (!PdfUtils.isEmpty(annot.getContents())) {
				String nodeContent = annot.getContents();
				String stringSearched = stringToSearch;

				// A case-insensitive search lowercases both sides, so the query "Note" matches the
				// contents "NOTES" unless whole words is also on.
				if (!caseSensitive) {
					nodeContent = nodeContent.toLowerCase();
					stringSearched = stringSearched.toLowerCase();
				}

				// The plain containment check rejects a node quickly. Whole-word mode then scans
				// the occurrences in turn and adds the node at most once, on the first occurrence
				// that is a whole word.
				if (nodeContent.indexOf(stringSearched) > -1) {
					if (wholeWordsOnly) {
						int startIdx = 0;
						// For contents "cats cat" and query "cat": the hit at 0 is followed by
						// 's', so the scan resumes at 3; the hit at 5 ends the text after a space,
						// so the node is added. When indexOf returns -1, startIdx becomes -1 and
						// the loop ends.
						while (startIdx != -1) {
							int idx = nodeContent.indexOf(stringSearched, startIdx);
							if (idx > -1) {
								if (isWholeWordAt(nodeContent, stringSearched, idx)) {
									matches.add(node);
									break;
								} else {
									startIdx = idx + stringSearched.length();
								}
							} else {
								startIdx = idx;
							}
						}
					} else {
						matches.add(node);
					}
				}
			}
		}

		for (int i = 0; i < node.getChildCount(); i++) {
			collectMatches(stringToSearch, matches, (DefaultMutableTreeNode) node.getChildAt(i), caseSensitive, wholeWordsOnly);
		}
	}

	/**
	 * Return true if and only if the word contained in nodeText at "idx" is not preceded by a letter or digit and is not
	 * followed by a letter or digit.
	 */
	private boolean isWholeWordAt(String nodeText, String searchString, int idx) {
		// Each side is checked only when a character is there: a hit at index 0 has no left
		// neighbour, and a hit ending at the text's end has no right neighbour. For "a cat" and
		// "cat" at 2, the hit ends the text and the space before it is not a word character, so
		// the result is true; for "concat" at 3, the preceding 'n' makes it false.
		if (idx == 0) {
			if (idx + searchString.length() >= nodeText.length() || !isWordChar(nodeText.charAt(idx + searchString.length()))) {
				return true;
			}
		} else {

			if (idx + searchString.length() < nodeText.length()) {
				if (!isWordChar(nodeText.charAt(idx - 1)) && !isWordChar(nodeText.charAt(idx + searchString.length()))) {
					return true;
				}
			} else {
				if (!isWordChar(nodeText.charAt(idx - 1))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Return true if the character is a letter or digit, false otherwise
	 */
	private boolean isWordChar(char c) {
		// Only ASCII letters and digits count, so accented letters, underscores and every other
		// character act as word boundaries.
		if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
			return true;
		}

		if (('0' <= c && c <= '9')) {
			return true;
		}

		return false;
	}

	/**
	 * Return the menu containing the different search options
	 * 
	 * @return menu containing the different search options
	 */
	public JPopupMenu getOptionsMenu() {
		// Built once; both check items are the same cached instances that search reads.
		if (optionsMenu == null) {
			optionsMenu = new JPopupMenu();

			optionsMenu.add(getWholeWordsItem());
			optionsMenu.add(getCaseSensitiveItem());
		}

		return optionsMenu;
	}

	/**
	 * Return the case sensitive menu item
	 * 
	 * @return case sensitive menu item
	 */
	public JCheckBoxMenuItem getCaseSensitiveItem() {
		if (caseSensitiveItem == null) {
			caseSensitiveItem = new JCheckBoxMenuItem(LocalizedStrings.instance.get("CaseSensitive"));
		}

		return caseSensitiveItem;
	}

	/**
	 * Return the whole words only menu item
	 * 
	 * @return whole words only menu item
	 */
	public JCheckBoxMenuItem getWholeWordsItem() {
		if (wholeWordsItem == null) {
			wholeWordsItem = new JCheckBoxMenuItem(LocalizedStrings.instance.get("WholeWordsOnly"));
		}

		return wholeWordsItem;
	}

	/**
	 * Select the item in the tree
	 * 
	 * @see com.solvalio.pdf.notes.AnnotationSelectionListener#selectItem(com.solvalio.pdf.notes.AnnotationItem)
	 */
	public void selectItem(AnnotationItem annotation) {
		// Adds to the existing selection rather than replacing it. It scrolls only when this is
		// the sole selected path, so selecting many annotations doesn't move the view to each one.
		DefaultMutableTreeNode node = findNode(annotation);
		if (node != null) {
			tree.addSelectionPath(new TreePath(node.getPath()));

			if (tree.getSelectionPaths().length == 1) {
				tree.scrollPathToVisible(new TreePath(node.getPath()));
			}
		}
	}

	/**
	 * Deselect the items in the tree
	 * 
	 * @see com.solvalio.pdf.notes.AnnotationSelectionListener#deselectItems(Vector)
	 */
	public void deselectItems(Vector annotations) {
		// Nodes are all resolved first and then removed from the selection; annotations that have
		// no node in the tree are skipped.
		Vector nodes = new Vector();
		DefaultMutableTreeNode node;
		for (int i = 0; i < annotations.size(); i++) {
			node = findNode((AnnotationItem) annotations.get(i));
			if (node != null) {
				nodes.add(node);
			}
		}

		for (int i = 0; i < nodes.size(); i++) {
			node = (DefaultMutableTreeNode) nodes.get(i);
			tree.removeSelectionPath(new TreePath(node.getPath()));
		}
	}

	/**
	 * Expand the corresponding items in the tree
	 * 
	 * @see com.solvalio.pdf.notes.AnnotationSelectionListener#expandItems(java.util.Vector)
	 */
	public void expandItems(Vector currentAnnots) {
		// Only annotations that have a parent are handled; for each, the tree is asked to open the
		// node holding it on its page.
		for (int i = 0; i < currentAnnots.size(); i++) {
			AnnotationView annotation = (AnnotationView) currentAnnots.get(i);
			BaseAnnotation annot = (BaseAnnotation) annotation.getAnnotation();
			if (annot.getParent() != null) {
				setExpanded(annot, annotation.getPageIndex());
			}
		}
	}

	/**
	 * Scroll to the items in the tree
	 * 
	 * @see com.solvalio.pdf.notes.AnnotationSelectionListener#selectItems(java.util.Vector)
	 */
	public void selectItems(Vector annotations) {
		for (int i = 0; i < annotations.size(); i++) {
			AnnotationView annotation = (AnnotationView) annotations.get(i);
			BaseAnnotation annot = (BaseAnnotation) annotation.getAnnotation();
			// Unlike selectItem, this expands first, adds to the selection through the selection
			// model directly, and never scrolls.
			tree.setExpanded(annot, annotation.getPageIndex());
			DefaultMutableTreeNode node = findNode(annotation);
			if (node != null) {
				tree.getSelectionModel().addSelectionPath(new TreePath(node.getPath()));
			}
		}
	}

	/**
	 * Return the node corresponding to the annotation
	 */
	private DefaultMutableTreeNode findNode(AnnotationItem annotation) {

		// Looks one level under the root for the page node, then one level under that page for a
		// child whose user object is the very same annotation instance (==, not equals). Returns
		// null if the root is not a DefaultMutableTreeNode, if no page node matches, or if no
		// child holds the annotation.
		DefaultMutableTreeNode node = null;
		Object rootObj = tree.getModel().getRoot();

		if (rootObj instanceof DefaultMutableTreeNode) {

			int pageNumber = annotation.getPageIndex();
			DefaultMutableTreeNode pageNode = null;
			DefaultMutableTreeNode tempNode = null;
			for (int i = 0; i < ((DefaultMutableTreeNode) rootObj).getChildCount(); i++) {
				tempNode = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) rootObj).getChildAt(i);
				// Page nodes hold one-based page numbers while annotations hold zero-based
				// indexes, so page index 2 matches the node holding 3. The loop doesn't stop at a
				// hit, so if two page nodes held the same number, the last one would win.
				if (pageNumber == ((Integer) tempNode.getUserObject()).intValue() - 1) {
					pageNode = tempNode;
				}
			}

			if (pageNode instanceof DefaultMutableTreeNode) {
				AnnotationModel sa = annotation.getAnnotation();
				// Only direct children of the page node are searched, so an annotation nested
				// below another annotation is not found here.
				for (int i = 0; i < pageNode.getChildCount(); i++) {
					DefaultMutableTreeNode txcn = (DefaultMutableTreeNode) pageNode.getChildAt(i);
					if (sa == txcn.getUserObject()) {
						node = txcn;
						break;
					}
				}
			}
		}

		return node;
	}

	/**
	 * Do nothing
	 * 
	 * @see com.solvalio.pdf.notes.AnnotationSelectionListener#clearSelection(java.util.Vector)
	 */
	public void clearSelection(Vector origSelection) {
		return;
	}

	/**
	 * @see com.solvalio.viewer.ui.SearchablePanel#setSearchActive(boolean)
	 */
	public void setSearchActive(boolean active) {
		// Activating turns on text selection mode and the navigator's search mode, and makes sure
		// the pane is visible before marking the toolbar toggle. Deactivating only turns off
		// search mode and unmarks the toggle, leaving text selection mode as it was.
		if (active) {
			// TEXT SELECTION
			controller.setTextSelectMode(true);

			// SEARCH TEXT
			navigator.setSearchMode(true);

			// ENSURE THIS PANE IS SHOWN
			if (!isPaneVisible()) {
				setPaneVisible(true);
			}

			getSearchToggleButton().setSelected(true);
		} else {
			navigator.setSearchMode(false);
			getSearchToggleButton().setSelected(false);
		}
	}

	/**
	 * @see com.solvalio.viewer.ui.SearchablePanel#getSearchToggleButton()
	 */
	public JToggleButton getSearchToggleButton() {
		// viewerToolbar is inherited, and its search button serves as this panel's toggle.
		return viewerToolbar.getSearchButton();
	}

}
