package com.solvalio.pdf;

import java.awt.Shape;

/**
 * Text selected on a page: the selected text and the outline of the selection.
 */
public class TextSelection {
	protected String text;
	protected Shape selectionShape;

	/**
	 * Constructor
	 * 
	 * @param text
	 *            the selected text
	 * @param selectionShape
	 *            the outline of the selection
	 */
	public TextSelection(String text, Shape selectionShape) {
		this.text = text;
		this.selectionShape = selectionShape;
	}

	/**
	 * Get the selected text
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Get the outline of the selection
	 * 
	 * @return the outline
	 */
	public Shape getSelectionShape() {
		return selectionShape;
	}
}
