package com.solvalio.pdf.notes;

import java.util.Vector;

/**
 * Told when annotations are selected, deselected or expanded in a viewer, so a pane can follow.
 */
public interface AnnotationSelectionListener {
	/**
	 * One annotation was added to the selection.
	 */
	public void selectItem(AnnotationItem annotation);

	/**
	 * The given annotations (AnnotationItems) left the selection.
	 */
	public void deselectItems(Vector annotations);

	/**
	 * The given annotations (AnnotationViews) are to be shown expanded.
	 */
	public void expandItems(Vector annotations);

	/**
	 * The given annotations (AnnotationViews) were selected.
	 */
	public void selectItems(Vector annotations);

	/**
	 * The selection was cleared; the argument holds what was selected before.
	 */
	public void clearSelection(Vector previousSelection);
}
