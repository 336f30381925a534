package com.solvalio.page.content;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.store.ObjectStore;

/**
 * Builds the appearance streams of annotations added to or changed on a page.
 */
public class AppearanceBuilder {
	private AppearanceBuilder() {
	}

	/**
	 * Build the normal appearance of an annotation and store it in the annotation dictionary
	 * 
	 * @param store
	 *            the document's object store
	 * @param annotation
	 *            the annotation
	 * @param document
	 *            the document
	 */
	public static void build(ObjectStore store, AnnotationImpl annotation, PdfDocument document) {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}
}
