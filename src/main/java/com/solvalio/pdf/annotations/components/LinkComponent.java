package com.solvalio.pdf.annotations.components;

import java.awt.Cursor;

/**
 * Component that shows a link annotation in a page view: a click runs the link's action or goes to its destination.
 */
public class LinkComponent extends AnnotationComponent {
	private static final long serialVersionUID = 1L;

	public LinkComponent() {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
