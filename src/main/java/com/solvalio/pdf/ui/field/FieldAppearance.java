package com.solvalio.pdf.ui.field;

/**
 * The normal appearance of a form field widget, holding its parsed appearance content.
 */
public class FieldAppearance {
	private final Object content;

	/**
	 * @param content
	 *            the parsed content of the appearance stream
	 */
	public FieldAppearance(Object content) {
		this.content = content;
	}

	/**
	 * Returns the parsed content of the appearance stream.
	 */
	public Object getContent() {
		return content;
	}
}
