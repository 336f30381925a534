package com.solvalio.pdf.view;

import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.annotations.components.AnnotationComponent;
import com.solvalio.pdf.notes.AnnotationItem;
import com.solvalio.pdf.notes.AnnotationModel;
import com.solvalio.pdf.notes.AnnotationSelectionListener;
import com.solvalio.viewer.PdfViewer;

import java.awt.Component;
import java.util.Vector;

/**
 * Controller of the viewer's interaction modes and of the annotation selection shared by the pages and the side
 * panels.
 */
public class PdfController {
	private final SelectionManager selectionManager = new SelectionManager();
	private final PdfViewer viewer;

	/**
	 * @param viewer
	 *            the viewer controlled
	 */
	public PdfController(PdfViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Returns the manager that tells the listeners about annotation selection changes.
	 */
	public SelectionManager getSelectionManager() {
		return selectionManager;
	}

	/**
	 * Adds an annotation to the selection: its component in the viewer is selected and shown, and the listeners are
	 * told.
	 */
	public void selectAnnotation(AnnotationModel annotation) {
		AnnotationComponent c = componentOf(annotation);
		if (c != null && !viewer.getAnnotationModel().isSelected(c)) {
			viewer.onAnnotationPositioned((AnnotationImpl) annotation);
		}
		selectionManager.fireSelected(new AnnotationItem(annotation, pageIndexOf(c)));
	}

	/**
	 * Removes an annotation from the selection, and tells the listeners.
	 */
	public void deselectAnnotation(AnnotationModel annotation) {
		AnnotationComponent c = componentOf(annotation);
		if (c != null) {
			viewer.getAnnotationModel().deselect(c);
		}
		Vector v = new Vector();
		v.add(new AnnotationItem(annotation, pageIndexOf(c)));
		selectionManager.fireDeselected(v);
	}

	/**
	 * Turns the text selection mode on or off: the text selection tool or the hand tool of the viewer is started.
	 */
	public void setTextSelectMode(boolean textSelectMode) {
		if (textSelectMode) {
			if (!viewer.getSelectionTools().getSelectTextButton().isSelected()) {
				viewer.getSelectionTools().getSelectTextButton().doClick();
			}
		} else if (!viewer.getSelectionTools().getHandButton().isSelected()) {
			viewer.getSelectionTools().getHandButton().doClick();
		}
	}

	private static AnnotationComponent componentOf(AnnotationModel annotation) {
		if (annotation instanceof AnnotationImpl && ((AnnotationImpl) annotation).getComponent() instanceof AnnotationComponent) {
			return (AnnotationComponent) ((AnnotationImpl) annotation).getComponent();
		}
		return null;
	}

	private static int pageIndexOf(AnnotationComponent c) {
		Component p = c != null ? c.getParent() : null;
		return p instanceof PageView ? ((PageView) p).getPage().getPageIndex() : -1;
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

		public void removeSelectionListener(AnnotationSelectionListener listener) {
			listeners.remove(listener);
		}

		void fireSelected(AnnotationItem item) {
			Object[] ls = listeners.toArray();
			for (int i = 0; i < ls.length; i++) {
				((AnnotationSelectionListener) ls[i]).selectItem(item);
			}
		}

		void fireDeselected(Vector items) {
			Object[] ls = listeners.toArray();
			for (int i = 0; i < ls.length; i++) {
				((AnnotationSelectionListener) ls[i]).deselectItems(items);
			}
		}
	}
}
