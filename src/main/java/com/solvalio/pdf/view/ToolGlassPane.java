package com.solvalio.pdf.view;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Transparent glass pane over the pages on which the interactive viewer tools (magnifier, loupe, text selection,
 * snapshot) run. At most one tool is active at a time; it paints over the pages.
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
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (activeTool != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				activeTool.paint(g2);
			} finally {
				g2.dispose();
			}
		}
	}
}
