package com.solvalio.pdf.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A rotation of a box and the size it gives: the transform that rotates the box and moves it back
 * into view, and the rotated width (x) and height (y) as a vector, whose coordinates may be negative.
 */
public class RotatedBounds {
	/**
	 * The transform that rotates the box and moves it back into view
	 */
	public AffineTransform transform;

	/**
	 * The rotated width (x) and height (y)
	 */
	public Point2D extent;

	/**
	 * The rotated width (x) and height (y): the same object as extent
	 */
	public Point2D size;

	/**
	 * The corner (width, height) rotated about the origin: the same object as extent
	 */
	public Point2D corner;

	/**
	 * Constructor
	 * 
	 * @param transform
	 *            the transform
	 * @param extent
	 *            the rotated width (x) and height (y)
	 */
	public RotatedBounds(AffineTransform transform, Point2D extent) {
		this.transform = transform;
		this.extent = extent;
		this.size = extent;
		this.corner = extent;
	}
}
