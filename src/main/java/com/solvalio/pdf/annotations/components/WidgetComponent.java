package com.solvalio.pdf.annotations.components;

/**
 * Component that shows a form field widget in a page view.
 */
public class WidgetComponent extends AnnotationComponent {
	private static final long serialVersionUID = 1L;
}
