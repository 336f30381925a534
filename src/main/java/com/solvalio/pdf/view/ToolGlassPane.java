package com.solvalio.pdf.view;

import javax.swing.JPanel;

/**
 * Transparent glass pane over the pages on which the interactive viewer tools (magnifier, loupe, text selection,
 * snapshot) run. At most one tool is active at a time.
 */
public class ToolGlassPane extends JPanel {
	private ViewerTool activeTool;

	public ToolGlassPane() {
		setOpaque(false);
		setLayout(null);
	}

	/**
	 * Returns the tool running on this glass pane, or null.
	 */
	public ViewerTool getActiveTool() {
		return activeTool;
	}

	void setActiveTool(ViewerTool tool) {
		activeTool = tool;
	}
}
