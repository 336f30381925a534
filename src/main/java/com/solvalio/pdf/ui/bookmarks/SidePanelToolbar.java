package com.solvalio.pdf.ui.bookmarks;

import com.solvalio.viewer.ui.PanelToolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * Tool bar of a side panel, with a row of small buttons.
 */
public class SidePanelToolbar extends PanelToolbar {
	/** Size of the buttons of the tool bar */
	public static final Dimension BUTTON_SIZE = new Dimension(22, 22);

	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));

	public SidePanelToolbar() {
		super();
		add(buttonPanel, BorderLayout.CENTER);
	}

	/**
	 * Returns the panel holding the buttons.
	 */
	public JPanel getButtonPanel() {
		return buttonPanel;
	}
}
