package com.solvalio.pdf;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A piece of text found on a page, with where it is: the outline of its glyphs, the four corners of
 * the area it covers and the angle of its baseline.
 */
public class TextPosition {
	protected String text;
	protected GeneralPath selectionShape;
	protected Point2D.Double[] quadrilateral;
	protected double angle;

	/**
	 * Constructor
	 * 
	 * @param text
	 *            the text
	 * @param selectionShape
	 *            the outline of the text, as selected
	 * @param quadrilateral
	 *            the corners of the text: upper left, upper right, lower left, lower right
	 * @param angle
	 *            the angle of the baseline, in radians
	 */
	public TextPosition(String text, GeneralPath selectionShape, Point2D.Double[] quadrilateral, double angle) {
		this.text = text;
		this.selectionShape = selectionShape;
		this.quadrilateral = quadrilateral;
		this.angle = angle;
	}

	/**
	 * Get the text
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Get the outline of the text
	 * 
	 * @return the outline
	 */
	public GeneralPath getSelectionShape() {
		return selectionShape;
	}

	/**
	 * Get the corners of the text: upper left, upper right, lower left, lower right
	 * 
	 * @return the corners
	 */
	public Point2D.Double[] getQuadrilateral() {
		return quadrilateral;
	}

	/**
	 * Get the angle of the baseline
	 * 
	 * @return the angle in radians
	 */
	public double getAngle() {
		return angle;
	}
}
