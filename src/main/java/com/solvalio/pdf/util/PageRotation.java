package com.solvalio.pdf.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The rotation of a page for display or rendering, and the size of the rotated page
 */
public class PageRotation extends RotatedBounds {
	/**
	 * Constructor
	 * 
	 * @param transform
	 *            the transform that rotates the page and moves it back into view
	 * @param extent
	 *            the rotated width (x) and height (y)
	 */
	public PageRotation(AffineTransform transform, Point2D extent) {
		super(transform, extent);
	}
}
