package com.solvalio.viewer.panels;

import com.solvalio.viewer.menus.SelectionMenu;
import com.solvalio.viewer.menus.ToolMenu;

/**
 * The menus of the viewer's tools.
 */
public interface ToolChest {
	/**
	 * Returns the menu choosing the selection tool.
	 */
	public SelectionMenu getSelectionMenu();

	/**
	 * Returns the tools menu.
	 */
	public ToolMenu getToolMenu();
}
