package com.solvalio.pdf;

import java.awt.Font;

/**
 * Page layout and text settings used when a text file is converted to PDF pages. The defaults
 * are a US Letter page (612 x 792 points) with one inch margins, 10 point Courier text, no page
 * break character and no background image.
 */
public class TextToPDFSettings {
	private double pageWidth = 612;

	private double pageHeight = 792;

	private double marginLeft = 72;

	private double marginRight = 72;

	private double marginTop = 72;

	private double marginBottom = 72;

	private Font font = new Font("Courier", Font.PLAIN, 10); //$NON-NLS-1$

	/**
	 * Character that forces a new page, or null for none.
	 */
	private Character pageBreakChar = null;

	/**
	 * Path of the image drawn under the text of every page.
	 */
	private String bgndFile = null;

	private boolean useBackground = false;

	/**
	 * @return the width of the pages, in points.
	 */
	public double getPageWidth() {
		return pageWidth;
	}

	/**
	 * @return the height of the pages, in points.
	 */
	public double getPageHeight() {
		return pageHeight;
	}

	/**
	 * @return the left margin, in points.
	 */
	public double getMarginLeft() {
		return marginLeft;
	}

	/**
	 * @return the right margin, in points.
	 */
	public double getMarginRight() {
		return marginRight;
	}

	/**
	 * @return the top margin, in points.
	 */
	public double getMarginTop() {
		return marginTop;
	}

	/**
	 * @return the bottom margin, in points.
	 */
	public double getMarginBottom() {
		return marginBottom;
	}

	/**
	 * @return the font of the text.
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * @return the character that forces a page break, or null for none.
	 */
	public Character getPageBreakChar() {
		return pageBreakChar;
	}

	/**
	 * @return the path of the background image, or null for none.
	 */
	public String getBgndFile() {
		return bgndFile;
	}

	/**
	 * @return true if the background image is drawn on every page.
	 */
	public boolean isUseBackground() {
		return useBackground;
	}
}
