package com.solvalio.viewer.menus;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menu choosing the selection tool of the viewer: hand, text selection or marquee zoom. It is also shown as the
 * context menu of the pages.
 */
public class SelectionMenu {
	private final JPopupMenu popupMenu = new JPopupMenu();
	private final JRadioButtonMenuItem handItem = new JRadioButtonMenuItem("Hand Tool", true); //$NON-NLS-1$
	private final JRadioButtonMenuItem selectItem = new JRadioButtonMenuItem("Select Text"); //$NON-NLS-1$
	private final JRadioButtonMenuItem magnifyItem = new JRadioButtonMenuItem("Marquee Zoom"); //$NON-NLS-1$

	public SelectionMenu() {
		ButtonGroup group = new ButtonGroup();
		group.add(handItem);
		group.add(selectItem);
		group.add(magnifyItem);
		popupMenu.add(handItem);
		popupMenu.add(selectItem);
		popupMenu.add(magnifyItem);
	}

	public JRadioButtonMenuItem getHandItem() {
		return handItem;
	}

	public JRadioButtonMenuItem getSelectItem() {
		return selectItem;
	}

	public JRadioButtonMenuItem getMagnifyItem() {
		return magnifyItem;
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}
}
