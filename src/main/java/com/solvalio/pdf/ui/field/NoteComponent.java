package com.solvalio.pdf.ui.field;

import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.annotation.TextAnnotation;

import java.awt.geom.Point2D;

/**
 * Component showing a text (note) annotation on a page of the viewer.
 */
public class NoteComponent extends WidgetComponent {

	/**
	 * @param textAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewContext
	 *            the view the component is placed in
	 */
	public NoteComponent(TextAnnotation textAnnotation, Point2D offset, ViewContext viewContext) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
