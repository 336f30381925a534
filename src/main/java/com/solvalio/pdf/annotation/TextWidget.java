package com.solvalio.pdf.annotation;

/**
 * A widget that shows the text of a text field and can limit its length.
 */
public interface TextWidget {
	/**
	 * @return the maximum number of characters, 0 for no limit
	 */
	public int getMaxLength();

	/**
	 * @param maxLength
	 *            the maximum number of characters, 0 for no limit
	 */
	public void setMaxLength(int maxLength);
}
