package com.solvalio.pdf.view;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * Flat tool bar button of a fixed size.
 */
public class ToolbarButton extends JButton {

	/**
	 * @param size
	 *            the size of the button, or null for its natural size
	 */
	public ToolbarButton(Dimension size) {
		setFocusable(false);
		setBorderPainted(false);
		setContentAreaFilled(false);
		if (size != null) {
			setPreferredSize(size);
			setMinimumSize(size);
			setMaximumSize(size);
		}
	}
}
