package com.solvalio.pdf.view;

import java.awt.Color;

import javax.swing.JTextArea;

/**
 * Base of the text areas that edit form fields over the page.
 */
public abstract class BaseTextArea extends JTextArea {
	/**
	 * Colour of the selection and of the editor border.
	 */
	public static final Color HIGHLIGHT_COLOR = new Color(153, 186, 243);
}
