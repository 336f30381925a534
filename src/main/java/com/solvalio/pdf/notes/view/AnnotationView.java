package com.solvalio.pdf.notes.view;

import com.solvalio.pdf.notes.AnnotationItem;
import com.solvalio.pdf.notes.AnnotationModel;

/**
 * An annotation as it is shown on a page of a viewer.
 */
public class AnnotationView extends AnnotationItem {

	public AnnotationView(AnnotationModel annotation, int pageIndex) {
		super(annotation, pageIndex);
	}
}
