package com.solvalio.viewer.ui;

import javax.swing.JPanel;

/**
 * Panel of the viewer in which annotation components are placed.
 */
public class ViewerPanel extends JPanel {
}
