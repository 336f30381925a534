package com.solvalio.pdf.notes.view;

import java.util.Vector;

/**
 * Told about the annotation views of a viewer that are selected or expanded.
 */
public interface AnnotationViewListener {
	/**
	 * The given AnnotationViews are to be shown expanded.
	 */
	public void expandItems(Vector views);

	/**
	 * The given AnnotationViews were selected.
	 */
	public void selectItems(Vector views);
}
