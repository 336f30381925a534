package com.solvalio.pdf.notes;

/**
 * An annotation as it is listed in the annotation (comments) panes.
 */
public interface AnnotationModel {
	/**
	 * @return the text of the annotation, or null
	 */
	public String getContents();
}
