package com.solvalio.pdf.ui.field;

import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.annotation.SignatureAnnotation;

import java.awt.geom.Point2D;

/**
 * Component showing a signature widget on a page of the viewer.
 */
public class SignatureComponent extends WidgetComponent {

	/**
	 * @param signatureAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewContext
	 *            the view the component is placed in
	 */
	public SignatureComponent(SignatureAnnotation signatureAnnotation, Point2D offset, ViewContext viewContext) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
