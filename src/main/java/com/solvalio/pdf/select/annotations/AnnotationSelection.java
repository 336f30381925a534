package com.solvalio.pdf.select.annotations;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.model.PageModel;

import java.awt.Shape;

/**
 * An annotation selected on a page and the shape that outlines it in page space.
 */
public class AnnotationSelection {
	private final Annotation annotation;
	private final Shape shape;
	private PageModel page;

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

	/**
	 * @param annotation
	 *            the selected annotation
	 * @param shape
	 *            its outline in page space
	 * @param page
	 *            the page it is on, whose text lies under it
	 */
	public AnnotationSelection(Annotation annotation, Shape shape, PageModel page) {
		this(annotation, shape);
		this.page = page;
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
	 * @return the text of the page under the selected annotation, as a text selection; without the
	 *         page (or when its text cannot be read), the annotation's own text in its outline
	 */
	public TextSelection toTextSelection() {
		if (page != null && shape != null) {
			try {
				return page.selectText(shape.getBounds2D());
			} catch (PDFException e) {
				// fall back to the annotation's text
			}
		}
		String contents = annotation != null ? annotation.getContents() : null;
		return new TextSelection(contents != null ? contents : "", shape); //$NON-NLS-1$
	}
}
