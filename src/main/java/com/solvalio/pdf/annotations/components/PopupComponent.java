package com.solvalio.pdf.annotations.components;

/**
 * Component that shows the popup window of an annotation in a page view.
 */
public class PopupComponent extends AnnotationComponent {
	private static final long serialVersionUID = 1L;
}
