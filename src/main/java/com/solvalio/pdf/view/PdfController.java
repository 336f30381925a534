package com.solvalio.pdf.view;

import com.solvalio.pdf.notes.AnnotationModel;
import com.solvalio.pdf.notes.AnnotationSelectionListener;

import java.util.Vector;

/**
 * Controller of the viewer's interaction modes and of the annotation selection shared by the pages and the side
 * panels.
 */
public class PdfController {
	private final SelectionManager selectionManager = new SelectionManager();

	/**
	 * Returns the manager that tells the listeners about annotation selection changes.
	 */
	public SelectionManager getSelectionManager() {
		return selectionManager;
	}

	/**
	 * Adds an annotation to the selection.
	 */
	public void selectAnnotation(AnnotationModel annotation) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Removes an annotation from the selection.
	 */
	public void deselectAnnotation(AnnotationModel annotation) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Turns the text selection mode on or off.
	 */
	public void setTextSelectMode(boolean textSelectMode) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Keeps the listeners of the annotation selection.
	 */
	public static class SelectionManager {
		private final Vector listeners = new Vector();

		public void addSelectionListener(AnnotationSelectionListener listener) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
}
