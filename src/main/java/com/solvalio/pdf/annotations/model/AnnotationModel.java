package com.solvalio.pdf.annotations.model;

import com.solvalio.pdf.annotations.components.AnnotationComponent;
import com.solvalio.viewer.PdfViewer;

import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * An annotation as a page view sees it: it makes the component that shows it, keeps that
 * component and knows whether it sits embedded in the page.
 */
public interface AnnotationModel {
	/**
	 * Creates the component that shows the annotation.
	 * 
	 * @param pageOffset
	 *            offset of the page box in the page view
	 * @param viewer
	 *            the viewer that shows the page
	 * @return the component
	 */
	public JComponent createComponent(Point2D pageOffset, PdfViewer viewer);

	/**
	 * @param component
	 *            the component that shows the annotation
	 */
	public void setComponent(AnnotationComponent component);

	/**
	 * @param embedded
	 *            true when the annotation is part of the document, false when it was only added in
	 *            the viewer
	 */
	public void setEmbedded(boolean embedded);
}
