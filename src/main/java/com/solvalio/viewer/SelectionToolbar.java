/*
 * Builds a fixed, non-floating tool bar holding three toggle buttons and hands them out through
 * getters, so other code attaches their behaviour. The bar itself keeps no state beyond the
 * buttons.
 */
package com.solvalio.viewer;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Tool bar with the selection tools of the viewer: hand, text selection and snapshot.
 */
public class SelectionToolbar extends JToolBar {
	private final JToggleButton handButton;
	private final JToggleButton selectTextButton;
	private final JToggleButton snapshotButton;

	public SelectionToolbar() {
		setFloatable(false);
		setBorderPainted(false);

		handButton = createButton("Hand", "Hand tool"); //$NON-NLS-1$ //$NON-NLS-2$
		// The hand tool shows as the active one when the bar first appears.
		handButton.setSelected(true);
		selectTextButton = createButton("Select", "Select text"); //$NON-NLS-1$ //$NON-NLS-2$
		snapshotButton = createButton("Snapshot", "Take a snapshot"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Each call adds its button to the end of the bar, so the constructor's call order is the
	 * order on screen.
	 */
	private JToggleButton createButton(String text, String toolTip) {
		JToggleButton b = new JToggleButton(text);
		b.setToolTipText(toolTip);
		// Clicking the button does not take keyboard focus away from the component that has it.
		b.setFocusable(false);
		add(b);
		return b;
	}

	public AbstractButton getHandButton() {
		return handButton;
	}

	public AbstractButton getSelectTextButton() {
		return selectTextButton;
	}

	public AbstractButton getSnapshotButton() {
		return snapshotButton;
	}
}
