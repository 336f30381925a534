package com.solvalio.pdf.view;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.components.AnnotationComponent;
import com.solvalio.pdf.annotations.components.OverlayComponent;
import com.solvalio.pdf.annotations.components.PopupComponent;
import com.solvalio.pdf.model.PageModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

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
	private boolean renderComments = true;

	protected BasePageView() {
		setLayout(new AnnotationLayout());
	}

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

	/**
	 * Returns the page the view shows.
	 */
	public abstract PageModel getPage();

	/**
	 * Renders again the tiles of the view that are shown.
	 */
	public abstract void refreshTiles();

	/**
	 * Drops the tile grid of the view, so that it is built again at the next paint.
	 */
	public abstract void clearTiles();

	/**
	 * Shows or hides the child components other than the annotation components.
	 */
	public abstract void setComponentsVisible(boolean visible);

	/**
	 * Shows or hides the helper components of the view (the components other than the widget, link, popup and overlay
	 * components of the annotations).
	 */
	public void setAnnotationsVisible(boolean visible) {
		setComponentsVisible(visible);
	}

	/**
	 * Sets whether the comments of the page (markup annotations and their popups) are shown.
	 */
	public void setRenderComments(boolean renderComments) {
		this.renderComments = renderComments;
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (isComment(comps[i])) {
				comps[i].setVisible(renderComments && isShown((AnnotationComponent) comps[i]));
			}
		}
		repaint();
	}

	/**
	 * Returns true if the comments of the page are shown.
	 */
	public boolean isRenderComments() {
		return renderComments;
	}

	/**
	 * Reloads the page after it changed in the document: its size, and the tiles rendered from it.
	 */
	public void reload() {
		PageModel page = getPage();
		setPageBounds(new Rectangle(0, 0, (int) page.getPageWidth(), (int) page.getPageHeight()));
		clearTiles();
		refreshTiles();
		revalidate();
		repaint();
	}

	/**
	 * Repaints the page after the visibility of its layers changed.
	 */
	public void refreshLayers() {
		refreshTiles();
		repaint();
	}

	/**
	 * Updates the view after an annotation was removed from the page: the components of annotations no longer on the
	 * page are removed.
	 */
	public void annotationRemoved() {
		Vector annots;
		try {
			annots = getPage().getAnnotations();
		} catch (PDFException e) {
			return;
		}
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof AnnotationComponent) {
				Object a = ((AnnotationComponent) comps[i]).getAnnotation();
				if (a != null && !annots.contains(a)) {
					remove(comps[i]);
				}
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * Updates the view after an annotation of the page changed: the annotation components are placed and painted
	 * again.
	 */
	public void annotationUpdated() {
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof AnnotationComponent) {
				AnnotationComponent c = (AnnotationComponent) comps[i];
				c.setVisible(isShown(c) && (renderComments || !isComment(c)));
			}
		}
		invalidate();
		validate();
		repaint();
	}

	private static boolean isComment(Component c) {
		return c instanceof OverlayComponent || c instanceof PopupComponent;
	}

	private static boolean isShown(AnnotationComponent c) {
		return c.isAnnotationShown();
	}

	/**
	 * Returns the bounds, in pixels of this view, of a rectangle given in top-down page units from the top left
	 * corner of the page box.
	 */
	public Rectangle toViewBounds(Rectangle2D pageRect) {
		Rectangle2D r = getViewTransform().createTransformedShape(pageRect).getBounds2D();
		int x = (int) Math.floor(r.getX()) + 1;
		int y = (int) Math.floor(r.getY()) + 1;
		return new Rectangle(x, y, (int) Math.ceil(r.getMaxX()) + 1 - x, (int) Math.ceil(r.getMaxY()) + 1 - y);
	}

	/**
	 * Places the annotation components of the page on their annotations' rectangles.
	 */
	private class AnnotationLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return getPreferredSize();
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return getPreferredSize();
		}

		@Override
		public void layoutContainer(Container parent) {
			Component[] comps = parent.getComponents();
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] instanceof AnnotationComponent) {
					AnnotationComponent c = (AnnotationComponent) comps[i];
					Rectangle2D r = c.getPageBounds(getPage());
					if (r != null) {
						Rectangle b = toViewBounds(r);
						if (c.isFixedSize()) {
							b.setSize((int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight()));
						}
						c.setBounds(b);
					}
				}
			}
		}
	}
}
