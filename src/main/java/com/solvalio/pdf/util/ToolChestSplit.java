package com.solvalio.pdf.util;

import com.solvalio.pdf.view.ViewerSplitPane;

/**
 * A split pane of the viewer and the divider position to restore on it once a document is loaded.
 */
public class ToolChestSplit {
	private final ViewerSplitPane splitPane;
	private final int dividerPosition;

	public ToolChestSplit(ViewerSplitPane splitPane, int dividerPosition) {
		this.splitPane = splitPane;
		this.dividerPosition = dividerPosition;
	}

	public ViewerSplitPane getSplitPane() {
		return splitPane;
	}

	public int getDividerPosition() {
		return dividerPosition;
	}
}
