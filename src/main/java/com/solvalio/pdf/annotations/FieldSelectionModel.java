package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annotations.components.AnnotationComponent;

import java.util.Vector;

/**
 * The annotation components selected in a viewer, and the one that has the focus.
 */
public abstract class FieldSelectionModel {
	private final Vector selection = new Vector();
	private AnnotationComponent focused;

	/**
	 * Adds a component to the selection.
	 */
	public void select(AnnotationComponent component) {
		if (component != null && !selection.contains(component)) {
			selection.add(component);
		}
	}

	/**
	 * Removes a component from the selection; it also loses the focus.
	 */
	public void deselect(AnnotationComponent component) {
		selection.remove(component);
		if (focused == component) {
			focused = null;
		}
	}

	/**
	 * @return true if the component is selected
	 */
	public boolean isSelected(AnnotationComponent component) {
		return selection.contains(component);
	}

	/**
	 * Makes the component the only selected one and gives it the focus.
	 */
	public void focus(AnnotationComponent component) {
		selection.clear();
		select(component);
		focused = component;
	}

	/**
	 * @return the component with the focus, or null
	 */
	public AnnotationComponent getFocused() {
		return focused;
	}

	/**
	 * @return the selected components, in the order they were selected
	 */
	public Vector getSelection() {
		return selection;
	}

	/**
	 * Empties the selection.
	 */
	public void clear() {
		selection.clear();
		focused = null;
	}
}
