package com.solvalio.pdf.view;

import java.awt.Dimension;

import javax.swing.JSeparator;

/**
 * Vertical separator between groups of tool bar buttons.
 */
public class ToolbarSeparator extends JSeparator {
	/** Plain line separator */
	public static final int DEFAULT_STYLE = 0;

	private final int style;

	public ToolbarSeparator(int style) {
		super(JSeparator.VERTICAL);
		this.style = style;
		setMaximumSize(new Dimension(8, 24));
		setPreferredSize(new Dimension(8, 20));
	}
}
