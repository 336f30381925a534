package com.solvalio.pdf.view;

import com.solvalio.pdf.TextSelection;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * A text selection shown in a page view. Its page shape is in the space the page reports text in; the shape it
 * gives for painting is the one that, painted through the view's page transform, covers the text at the view's
 * current scale.
 */
public class ViewSelection extends TextSelection {
	private final PageView view;

	/**
	 * @param view
	 *            the page view the selection is shown in
	 * @param selection
	 *            the selection, its shape in the space the page reports text in
	 */
	public ViewSelection(PageView view, TextSelection selection) {
		super(selection.getText(), selection instanceof ViewSelection ? ((ViewSelection) selection).getPageShape()
				: selection.getSelectionShape());
		this.view = view;
	}

	/**
	 * Returns the shape of the selection in the space the page reports text in.
	 */
	public Shape getPageShape() {
		return selectionShape;
	}

	/**
	 * Returns the shape to paint through the view's page transform.
	 */
	@Override
	public Shape getSelectionShape() {
		if (selectionShape == null) {
			return null;
		}
		AffineTransform pt = view.getPageTransform();
		AffineTransform at = AffineTransform.getScaleInstance(view.getScale(), view.getScale());
		at.concatenate(pt);
		try {
			AffineTransform inv = pt.createInverse();
			inv.concatenate(at);
			return inv.createTransformedShape(selectionShape);
		} catch (NoninvertibleTransformException e) {
			return selectionShape;
		}
	}

	/**
	 * Returns the bounds of the selection in pixels of the page view.
	 */
	public Rectangle getViewBounds() {
		AffineTransform at = AffineTransform.getTranslateInstance(1, 1);
		at.scale(view.getScale(), view.getScale());
		at.concatenate(view.getPageTransform());
		return at.createTransformedShape(selectionShape).getBounds();
	}

	/**
	 * Converts a point in pixels of a page view to the space the page reports text in.
	 */
	public static Point2D toPageSpace(PageView view, Point2D p) {
		AffineTransform at = AffineTransform.getTranslateInstance(1, 1);
		at.scale(view.getScale(), view.getScale());
		at.concatenate(view.getPageTransform());
		try {
			return at.inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return p;
		}
	}
}
