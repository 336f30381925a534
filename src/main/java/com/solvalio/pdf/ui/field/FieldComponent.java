package com.solvalio.pdf.ui.field;

/**
 * The component showing a form field widget in the viewer, as seen by its widget.
 */
public interface FieldComponent {
	/**
	 * Returns the appearance content the component shows.
	 */
	public Object getStream();
}
