package com.solvalio.pdf.notes;

/**
 * An entry of the annotation panes: an annotation and the index of the page it is on.
 */
public class AnnotationItem {
	private final AnnotationModel annotation;
	private final int pageIndex;

	/**
	 * @param annotation
	 *            the annotation
	 * @param pageIndex
	 *            the 0-based index of its page
	 */
	public AnnotationItem(AnnotationModel annotation, int pageIndex) {
		this.annotation = annotation;
		this.pageIndex = pageIndex;
	}

	public AnnotationModel getAnnotation() {
		return annotation;
	}

	/**
	 * @return the 0-based index of the page
	 */
	public int getPageIndex() {
		return pageIndex;
	}
}
