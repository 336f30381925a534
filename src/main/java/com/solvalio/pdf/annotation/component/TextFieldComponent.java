package com.solvalio.pdf.annotation.component;

import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.annotation.TextFieldAnnotation;

import java.awt.geom.Point2D;

/**
 * Component that shows and edits a text field widget on a page.
 */
public class TextFieldComponent extends FieldComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * @param widget
	 *            the text field widget
	 * @param location
	 *            the location of the page in the view
	 * @param viewContext
	 *            the view
	 */
	public TextFieldComponent(TextFieldAnnotation widget, Point2D location, ViewContext viewContext) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
