package com.solvalio.pdf.select.annotations;

import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotation.Annotation;

import java.awt.Shape;

/**
 * An annotation selected on a page and the shape that outlines it in page space.
 */
public class AnnotationSelection {
	private final Annotation annotation;
	private final Shape shape;

	/**
	 * @param annotation
	 *            the selected annotation
	 * @param shape
	 *            its outline in page space
	 */
	public AnnotationSelection(Annotation annotation, Shape shape) {
		this.annotation = annotation;
		this.shape = shape;
	}

	public Annotation getAnnotation() {
		return annotation;
	}

	/**
	 * @return the outline of the selected annotation in page space
	 */
	public Shape getSelectionShape() {
		return shape;
	}

	/**
	 * @return the text of the page under the selected annotation, as a text selection
	 */
	public TextSelection toTextSelection() {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}
}
