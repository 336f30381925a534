package com.solvalio.pdf.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Base of the page views: keeps the page bounds in page units and derives the transforms from page space to the
 * view, and the preferred size, from the bounds, the rotation and the scale.
 */
public abstract class BasePageView extends PageComponent {
	/**
	 * Colours used around the pages.
	 */
	public static Color borderColor = Color.black;
	public static Color shadowColor = Color.gray;

	private Rectangle pageBounds = new Rectangle();
	private boolean mirror = false;

	/**
	 * Returns the rotation of the page itself, in degrees.
	 */
	public abstract int getRotation();

	/**
	 * Returns the rotation of the page itself, in degrees.
	 */
	public int getPageRotation() {
		return getRotation();
	}

	/**
	 * Sets the page bounds, in page units.
	 */
	public void setPageBounds(Rectangle bounds) {
		pageBounds = new Rectangle(bounds);
		revalidate();
	}

	/**
	 * Returns whether the page is shown mirrored.
	 */
	public boolean getMirror() {
		return mirror;
	}

	/**
	 * Returns the transform that rotates the page bounds and moves them back to the origin, in page units.
	 */
	public AffineTransform getOriginTransform() {
		AffineTransform rotate = AffineTransform.getRotateInstance(getRotationAngle());
		Rectangle2D r = rotate.createTransformedShape(pageBounds).getBounds2D();
		AffineTransform at = AffineTransform.getTranslateInstance(-r.getX(), -r.getY());
		at.concatenate(rotate);
		return at;
	}

	/**
	 * Returns the transform from page units to view pixels: the origin transform followed by the scale.
	 */
	public AffineTransform getViewTransform() {
		AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
		at.concatenate(getOriginTransform());
		return at;
	}

	/**
	 * The rotated page bounds at the current scale, plus the one-pixel border on each side.
	 */
	@Override
	public Dimension getPreferredSize() {
		Rectangle2D r = getViewTransform().createTransformedShape(pageBounds).getBounds2D();
		return new Dimension((int) Math.ceil(r.getWidth()) + 2, (int) Math.ceil(r.getHeight()) + 2);
	}

	/**
	 * Sets the viewer rotation, in degrees clockwise, which adds to the page's own rotation.
	 */
	public void setViewRotation(int rotation) {
		setRotation(Math.toRadians(rotation + getPageRotation()));
	}

	public void setAnnotationsVisible(boolean visible) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Sets whether the comments of the page are rendered.
	 */
	public void setRenderComments(boolean renderComments) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Reloads the page after it changed in the document.
	 */
	public void reload() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Repaints the page after the visibility of its layers changed.
	 */
	public void refreshLayers() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Updates the view after an annotation was removed from the page.
	 */
	public void annotationRemoved() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Updates the view after an annotation of the page changed.
	 */
	public void annotationUpdated() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
