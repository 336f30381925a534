package com.solvalio.font.content;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * The content of a form XObject: its operators, its bounding box and its matrix.
 */
public class FormContent {
	private Vector operators;
	private Rectangle2D bbox;
	private AffineTransform matrix;

	/**
	 * @param operators
	 *            the operators of the form (PdfOperator)
	 * @param bbox
	 *            the BBox of the form
	 */
	public FormContent(Vector operators, Rectangle2D bbox) {
		this(operators, bbox, new AffineTransform());
	}

	/**
	 * @param operators
	 *            the operators of the form (PdfOperator)
	 * @param bbox
	 *            the BBox of the form
	 * @param matrix
	 *            the Matrix of the form, from form space to the user space it is drawn in
	 */
	public FormContent(Vector operators, Rectangle2D bbox, AffineTransform matrix) {
		this.operators = operators;
		this.bbox = bbox;
		this.matrix = matrix;
	}

	public Vector getOperators() {
		return operators;
	}

	public Rectangle2D getBBox() {
		return bbox;
	}

	/**
	 * Returns the form matrix (the instance held by this form).
	 */
	public AffineTransform getMatrix() {
		return matrix;
	}
}
