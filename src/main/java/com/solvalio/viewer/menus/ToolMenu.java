package com.solvalio.viewer.menus;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Menu of the viewer's tools.
 */
public class ToolMenu {
	private final JMenu menu = new JMenu("Tools"); //$NON-NLS-1$
	private final JMenuItem copyItem = new JMenuItem("Copy"); //$NON-NLS-1$

	public ToolMenu() {
		menu.add(copyItem);
	}

	/**
	 * Returns the item copying the selected text, enabled when the document allows text extraction.
	 */
	public JMenuItem getCopyItem() {
		return copyItem;
	}
}
