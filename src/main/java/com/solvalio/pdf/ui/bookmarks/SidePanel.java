package com.solvalio.pdf.ui.bookmarks;

import com.solvalio.pdf.view.PdfController;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.ViewerToolbar;
import com.solvalio.viewer.panels.swing.SidePane;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base of the panels shown at the side of the viewer's pages.
 */
public abstract class SidePanel extends JPanel {
	/**
	 * The viewer the panel belongs to.
	 */
	protected final PdfViewer viewer;

	/**
	 * The controller of the viewer's selection and modes.
	 */
	protected final PdfController controller;

	/**
	 * The main tool bar of the viewer.
	 */
	protected final ViewerToolbar viewerToolbar;

	/**
	 * The panel of the viewer that holds the side panels.
	 */
	protected final JPanel mainPanel;

	public SidePanel(PdfViewer viewer, PdfController controller, JPanel mainPanel) {
		this.viewer = viewer;
		this.controller = controller;
		this.mainPanel = mainPanel;
		this.viewerToolbar = viewer != null ? viewer.getToolbar() : null;
	}

	/**
	 * Returns true if the panel is showing.
	 */
	public boolean isPaneVisible() {
		return isShowing();
	}

	/**
	 * Shows or hides the panel at the side of the viewer.
	 */
	public void setPaneVisible(boolean visible) {
		SidePane pane = (SidePane) SwingUtilities.getAncestorOfClass(SidePane.class, this);
		if (pane != null) {
			pane.setActive(visible);
		} else {
			setVisible(visible);
		}
	}
}
