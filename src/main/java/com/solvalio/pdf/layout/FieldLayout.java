package com.solvalio.pdf.layout;

/**
 * Constants of the layout of text in form fields.
 */
public class FieldLayout {
	/**
	 * Factor applied to the border padding of a field to get the margin of its text.
	 */
	public static final int BORDER_SCALE = 1;
}
