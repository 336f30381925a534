package com.solvalio.viewer.page;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * What a page takes from its place in the page tree: its own reference and the attributes it
 * inherits from its ancestors (MediaBox, CropBox and Rotate), used when the page dictionary does
 * not set them itself.
 */
public class PageSpec {
	/**
	 * The reference of the page dictionary, or null for a page not yet stored.
	 */
	private Object pageRef;

	/**
	 * The inherited media box, or null.
	 */
	private Rectangle2D boxRect;

	/**
	 * The inherited crop box, or null.
	 */
	private Shape clipShape;

	/**
	 * The inherited rotation, in degrees.
	 */
	private int rotationDefault;

	/**
	 * Creates a page-tree value.
	 * 
	 * @param pageRef
	 *            the reference of the page dictionary, or null.
	 * @param boxRect
	 *            the inherited media box, or null.
	 * @param clipShape
	 *            the inherited crop box, or null.
	 * @param rotationDefault
	 *            the inherited rotation, in degrees.
	 */
	public PageSpec(Object pageRef, Rectangle2D boxRect, Shape clipShape, int rotationDefault) {
		this.pageRef = pageRef;
		this.boxRect = boxRect;
		this.clipShape = clipShape;
		this.rotationDefault = rotationDefault;
	}

	/**
	 * @return the reference of the page dictionary, or null.
	 */
	public Object getPageRef() {
		return pageRef;
	}

	/**
	 * @return the inherited media box, or null.
	 */
	public Rectangle2D getBoxRect() {
		return boxRect;
	}

	/**
	 * @return the inherited crop box, or null.
	 */
	public Shape getClipShape() {
		return clipShape;
	}

	/**
	 * @return the inherited rotation, in degrees (0 when no ancestor sets one).
	 */
	public int getRotationDefault() {
		return rotationDefault;
	}
}
