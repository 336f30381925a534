package com.solvalio.pdf.form;

import java.util.Vector;

/**
 * A radio button field: a group of buttons of which at most one is on.
 */
public interface RadioButtonFormField {
	/**
	 * @return the export values of the buttons, in widget order
	 */
	public Vector getExportValues();

	/**
	 * @return the export value of the button that is on, or null
	 */
	public String getSelectedValue();

	/**
	 * @return the widgets of the field, one per button
	 */
	public Vector getWidgets();
}
