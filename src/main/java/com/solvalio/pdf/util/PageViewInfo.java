package com.solvalio.pdf.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The transform from page space to a page view and the size of the view it gives, as a vector (its coordinates may be
 * negative).
 */
public class PageViewInfo {
	/**
	 * The transform from page space to the view.
	 */
	public AffineTransform transform;

	/**
	 * The width (x) and height (y) of the transformed page.
	 */
	public Point2D bounds;

	public PageViewInfo(AffineTransform transform, Point2D bounds) {
		this.transform = transform;
		this.bounds = bounds;
	}
}
