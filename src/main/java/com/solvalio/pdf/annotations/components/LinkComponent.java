package com.solvalio.pdf.annotations.components;

/**
 * Component that shows a link annotation in a page view.
 */
public class LinkComponent extends AnnotationComponent {
	private static final long serialVersionUID = 1L;
}
