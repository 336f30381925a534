package com.solvalio.pdf.annotations;

/**
 * An annotation as the document hands it to pages when annotations are imported.
 */
public interface AnnotationBase extends com.solvalio.pdf.annots.Annotation {
	/**
	 * @return the unique name (NM entry) of the annotation, or null
	 */
	public String getUniqueName();
}
