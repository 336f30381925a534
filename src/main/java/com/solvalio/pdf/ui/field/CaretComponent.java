package com.solvalio.pdf.ui.field;

import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.annotation.CaretAnnotation;

import java.awt.geom.Point2D;

/**
 * Component showing a caret annotation on a page of the viewer.
 */
public class CaretComponent extends WidgetComponent {

	/**
	 * @param caretAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewContext
	 *            the view the component is placed in
	 */
	public CaretComponent(CaretAnnotation caretAnnotation, Point2D offset, ViewContext viewContext) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
