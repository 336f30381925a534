package com.solvalio.pdf.view;

import java.awt.Color;

import javax.swing.JRootPane;

/**
 * Root pane holding the page views of the viewer in its content pane and the viewer tools in its glass pane.
 */
public class ViewerRootPane extends JRootPane {

	public ViewerRootPane() {
		getContentPane().setBackground(Color.gray);
	}
}
