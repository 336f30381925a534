package com.solvalio.page.edit;

import com.solvalio.page.PdfPage;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.font.loader.ResourceContext;

import java.awt.geom.AffineTransform;

/**
 * An annotation that has been stamped into the contents of its page: the page, the annotation,
 * the resources of the page, the transform its appearance was drawn with and the resource name
 * of its appearance.
 */
public class AnnotationRef {
	private PdfPage page;

	private AnnotationImpl annotation;

	private ResourceContext resources;

	private AffineTransform transform;

	private String name;

	/**
	 * Creates the reference of a stamped annotation.
	 * 
	 * @param page
	 *            the page.
	 * @param annotation
	 *            the annotation.
	 * @param resources
	 *            the resources of the page.
	 * @param transform
	 *            the transform the appearance was drawn with.
	 * @param name
	 *            the resource name of the appearance.
	 */
	public AnnotationRef(PdfPage page, AnnotationImpl annotation, ResourceContext resources,
			AffineTransform transform, String name) {
		this.page = page;
		this.annotation = annotation;
		this.resources = resources;
		this.transform = transform;
		this.name = name;
	}
}
