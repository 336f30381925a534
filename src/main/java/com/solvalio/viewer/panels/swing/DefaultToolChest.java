package com.solvalio.viewer.panels.swing;

import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.menus.SelectionMenu;
import com.solvalio.viewer.menus.ToolMenu;
import com.solvalio.viewer.panels.ToolChest;

/**
 * The menus of the viewer's tools as Swing menus.
 */
public class DefaultToolChest implements ToolChest {
	private final PdfViewer viewer;
	private final SelectionMenu selectionMenu = new SelectionMenu();
	private final ToolMenu toolMenu = new ToolMenu();

	public DefaultToolChest(PdfViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public SelectionMenu getSelectionMenu() {
		return selectionMenu;
	}

	@Override
	public ToolMenu getToolMenu() {
		return toolMenu;
	}
}
