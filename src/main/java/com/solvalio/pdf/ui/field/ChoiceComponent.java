package com.solvalio.pdf.ui.field;

import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.annotation.ChoiceWidgetAnnotation;

import java.awt.geom.Point2D;

/**
 * Component showing a choice (list or combo box) widget on a page of the viewer.
 */
public class ChoiceComponent extends WidgetComponent {

	/**
	 * @param choiceWidgetAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewContext
	 *            the view the component is placed in
	 */
	public ChoiceComponent(ChoiceWidgetAnnotation choiceWidgetAnnotation, Point2D offset, ViewContext viewContext) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
