package com.solvalio.viewer.ui;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Header strip of a side panel: a title at the left and a button closing the panel at the right.
 */
public class PanelToolbar extends JPanel {
	private final JButton closeButton;

	public PanelToolbar() {
		this(null);
	}

	/**
	 * @param title
	 *            the title shown in the header, or null
	 */
	public PanelToolbar(String title) {
		super(new BorderLayout());
		if (title != null) {
			add(new JLabel(title), BorderLayout.WEST);
		}
		closeButton = new JButton("x"); //$NON-NLS-1$
		closeButton.setToolTipText("Close"); //$NON-NLS-1$
		closeButton.setFocusable(false);
		closeButton.setMargin(new Insets(0, 4, 0, 4));
		add(closeButton, BorderLayout.EAST);
	}

	/**
	 * Returns the button closing the panel.
	 */
	public JButton getCloseButton() {
		return closeButton;
	}
}
