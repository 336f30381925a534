package com.solvalio.pdf.annotations.components;

import com.solvalio.pdf.annotations.model.AnnotationModel;

import javax.swing.JPanel;

/**
 * Component that shows an annotation in a page view.
 */
public class AnnotationComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	private AnnotationModel annotation;

	/**
	 * @return the annotation shown, or null
	 */
	public AnnotationModel getAnnotation() {
		return annotation;
	}

	public void setAnnotation(AnnotationModel annotation) {
		this.annotation = annotation;
	}
}
