package com.solvalio.pdf.annotations.components;

/**
 * Component that shows an annotation drawn over the page, such as a markup in a page view.
 */
public class OverlayComponent extends AnnotationComponent {
	private static final long serialVersionUID = 1L;
}
