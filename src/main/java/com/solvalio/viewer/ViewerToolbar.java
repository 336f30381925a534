/*
 * Lays out the viewer's main tool bar once, in the constructor: file buttons, page navigation
 * around an editable page field and a page count label, zoom controls around an editable zoom
 * combo, fixed-zoom and zoom-tool buttons, rotation, and search, each group closed by a separator.
 * The class adds no listeners and holds no state of its own. Each control is exposed by a getter
 * so the viewer can attach behaviour and fill in the combo and the label.
 */
package com.solvalio.viewer;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Main tool bar of the viewer: open and print, page navigation, zoom, rotation, the zoom tools and search. The
 * viewer registers itself as the action listener of the buttons.
 */
public class ViewerToolbar extends JToolBar {
	/**
	 * All controls are final and assigned exactly once in the constructor, so the getters never
	 * return null.
	 */
	private final JButton openButton;
	private final JButton printButton;
	private final JButton firstPageButton;
	private final JButton previousPageButton;
	private final JTextField pageField;
	private final JLabel pageCountLabel;
	private final JButton nextPageButton;
	private final JButton lastPageButton;
	private final JButton zoomOutButton;
	private final JComboBox<String> zoomCombo;
	private final JButton zoomInButton;
	private final JButton actualSizeButton;
	private final JButton fitPageButton;
	private final JButton fitWidthButton;
	private final JToggleButton magnifyButton;
	private final JToggleButton loupeButton;
	private final JToggleButton panZoomButton;
	private final JButton rotateCcwButton;
	private final JButton rotateCwButton;
	private final JToggleButton searchButton;

	public ViewerToolbar() {
		setFloatable(false);

		// The bar shows controls in the order they are added, so moving a line here moves its
		// control on screen.
		openButton = addButton(new JButton("Open"), "Open a document"); //$NON-NLS-1$ //$NON-NLS-2$
		printButton = addButton(new JButton("Print"), "Print the document"); //$NON-NLS-1$ //$NON-NLS-2$
		addSeparator();

		firstPageButton = addButton(new JButton("|<"), "First page"); //$NON-NLS-1$ //$NON-NLS-2$
		previousPageButton = addButton(new JButton("<"), "Previous page"); //$NON-NLS-1$ //$NON-NLS-2$
		// Four columns sets a preferred width of about four characters. The size limits stop the
		// tool bar's box layout from stretching the field across any spare width.
		pageField = new JTextField(4);
		pageField.setMaximumSize(new Dimension(50, 24));
		pageField.setMinimumSize(new Dimension(40, 24));
		// Right alignment keeps page numbers of different lengths lined up against the count
		// label.
		pageField.setHorizontalAlignment(JTextField.RIGHT);
		add(pageField);
		// The label starts with no text.
		pageCountLabel = new JLabel();
		add(pageCountLabel);
		nextPageButton = addButton(new JButton(">"), "Next page"); //$NON-NLS-1$ //$NON-NLS-2$
		lastPageButton = addButton(new JButton(">|"), "Last page"); //$NON-NLS-1$ //$NON-NLS-2$
		addSeparator();

		zoomOutButton = addButton(new JButton("-"), "Zoom out"); //$NON-NLS-1$ //$NON-NLS-2$
		// The combo starts with no items. Being editable, it accepts a typed zoom as well as a
		// picked one.
		zoomCombo = new JComboBox<String>();
		zoomCombo.setEditable(true);
		// Same reason as for the page field: the maximum width keeps the box layout from widening
		// the combo.
		zoomCombo.setMaximumSize(new Dimension(80, 24));
		zoomCombo.setMinimumSize(new Dimension(70, 24));
		add(zoomCombo);
		zoomInButton = addButton(new JButton("+"), "Zoom in"); //$NON-NLS-1$ //$NON-NLS-2$
		actualSizeButton = addButton(new JButton("1:1"), "Actual size"); //$NON-NLS-1$ //$NON-NLS-2$
		fitPageButton = addButton(new JButton("Fit"), "Fit page"); //$NON-NLS-1$ //$NON-NLS-2$
		fitWidthButton = addButton(new JButton("Width"), "Fit width"); //$NON-NLS-1$ //$NON-NLS-2$
		// Toggle buttons are used for tools that stay active until switched off. Plain buttons run
		// a one-shot command.
		magnifyButton = addButton(new JToggleButton("Zoom"), "Zoom to a rectangle"); //$NON-NLS-1$ //$NON-NLS-2$
		loupeButton = addButton(new JToggleButton("Loupe"), "Loupe"); //$NON-NLS-1$ //$NON-NLS-2$
		panZoomButton = addButton(new JToggleButton("Pan"), "Pan and zoom"); //$NON-NLS-1$ //$NON-NLS-2$
		addSeparator();

		rotateCcwButton = addButton(new JButton("Left"), "Rotate counterclockwise"); //$NON-NLS-1$ //$NON-NLS-2$
		rotateCwButton = addButton(new JButton("Right"), "Rotate clockwise"); //$NON-NLS-1$ //$NON-NLS-2$
		addSeparator();

		searchButton = addButton(new JToggleButton("Search"), "Search text"); //$NON-NLS-1$ //$NON-NLS-2$
		addSeparator();
	}

	/**
	 * The generic type hands back the exact button class, JButton or JToggleButton, so each typed
	 * field is assigned without a cast. Turning focus off keeps keyboard input where it was when a
	 * button is clicked.
	 */
	private <T extends AbstractButton> T addButton(T b, String toolTip) {
		b.setToolTipText(toolTip);
		b.setFocusable(false);
		add(b);
		return b;
	}

	public JButton getOpenButton() {
		return openButton;
	}

	public JButton getPrintButton() {
		return printButton;
	}

	public JButton getFirstPageButton() {
		return firstPageButton;
	}

	public JButton getPreviousPageButton() {
		return previousPageButton;
	}

	public JTextField getPageField() {
		return pageField;
	}

	public JLabel getPageCountLabel() {
		return pageCountLabel;
	}

	public JButton getNextPageButton() {
		return nextPageButton;
	}

	public JButton getLastPageButton() {
		return lastPageButton;
	}

	public JButton getZoomOutButton() {
		return zoomOutButton;
	}

	public JComboBox<String> getZoomCombo() {
		return zoomCombo;
	}

	public JButton getZoomInButton() {
		return zoomInButton;
	}

	public JButton getActualSizeButton() {
		return actualSizeButton;
	}

	public JButton getFitPageButton() {
		return fitPageButton;
	}

	public JButton getFitWidthButton() {
		return fitWidthButton;
	}

	/**
	 * Exposed as AbstractButton although the field is a JToggleButton, so callers see only the
	 * general button API.
	 */
	public AbstractButton getMagnifyButton() {
		return magnifyButton;
	}

	public AbstractButton getLoupeButton() {
		return loupeButton;
	}

	public JToggleButton getPanZoomButton() {
		return panZoomButton;
	}

	public JButton getRotateCcwButton() {
		return rotateCcwButton;
	}

	public JButton getRotateCwButton() {
		return rotateCwButton;
	}

	public JToggleButton getSearchButton() {
		return searchButton;
	}
}
