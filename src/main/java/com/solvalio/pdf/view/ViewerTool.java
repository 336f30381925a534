package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;

/**
 * An interactive tool that runs on the viewer's glass pane until it is cancelled.
 */
public abstract class ViewerTool {
	/**
	 * The glass pane the tool runs on while it is active.
	 */
	protected ToolGlassPane glassPane;

	/**
	 * Starts the tool on the glass pane of the viewer.
	 */
	public abstract void start(PdfViewer viewer, ToolGlassPane glassPane);

	/**
	 * Stops the tool and hides the glass pane it runs on.
	 */
	public void cancel() {
		if (glassPane != null) {
			if (glassPane.getActiveTool() == this) {
				glassPane.setActiveTool(null);
			}
			glassPane.setVisible(false);
			glassPane = null;
		}
	}
}
