package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panels.LayersPanel;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Side pane listing the layers of the document; the viewer fills it with one check box per layer.
 */
public class LayersPane extends SidePane implements LayersPanel {
	private final JPanel layerPanel = new JPanel();

	public LayersPane(PdfViewer viewer, SideToolBar sideToolBar, JPanel cardPanel) {
		super(viewer, sideToolBar, cardPanel, "Layers", "Layers", null); //$NON-NLS-1$ //$NON-NLS-2$
		layerPanel.setLayout(new BoxLayout(layerPanel, BoxLayout.Y_AXIS));
		JPanel top = new JPanel(new BorderLayout());
		top.add(layerPanel, BorderLayout.NORTH);
		add(new JScrollPane(top), BorderLayout.CENTER);
	}

	/**
	 * Returns the panel holding the layer check boxes.
	 */
	public JPanel getLayerPanel() {
		return layerPanel;
	}
}
