package com.solvalio.pdf;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A search match: the position of the matched text, with the page it is on and some of the text
 * before and after it.
 */
public class TextPositionWithContext extends TextPosition {
	protected int pageNumber;
	protected String contextBefore;
	protected String contextAfter;

	/**
	 * Constructor
	 * 
	 * @param pageNumber
	 *            the page the match is on
	 * @param contextBefore
	 *            the text before the match
	 * @param text
	 *            the matched text
	 * @param contextAfter
	 *            the text after the match
	 * @param selectionShape
	 *            the outline of the matched text
	 * @param quadrilateral
	 *            the corners of the matched text: upper left, upper right, lower left, lower right
	 * @param angle
	 *            the angle of the baseline, in radians
	 */
	public TextPositionWithContext(int pageNumber, String contextBefore, String text, String contextAfter, GeneralPath selectionShape,
			Point2D.Double[] quadrilateral, double angle) {
		super(text, selectionShape, quadrilateral, angle);
		this.pageNumber = pageNumber;
		this.contextBefore = contextBefore;
		this.contextAfter = contextAfter;
	}

	/**
	 * Get the page the match is on
	 * 
	 * @return the page number
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Get the text before the match
	 * 
	 * @return the text
	 */
	public String getContextBefore() {
		return contextBefore;
	}

	/**
	 * Get the text after the match
	 * 
	 * @return the text
	 */
	public String getContextAfter() {
		return contextAfter;
	}
}
