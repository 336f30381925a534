package com.solvalio.pdf.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The rotation of a rectangle and the size of the rotated rectangle
 */
public class AffineResult extends RotatedBounds {
	/**
	 * Constructor
	 * 
	 * @param transform
	 *            the transform that rotates the rectangle and moves it back into view
	 * @param size
	 *            the rotated width (x) and height (y)
	 */
	public AffineResult(AffineTransform transform, Point2D size) {
		super(transform, size);
	}
}
