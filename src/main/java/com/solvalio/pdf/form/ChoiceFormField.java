package com.solvalio.pdf.form;

import java.util.Vector;

/**
 * A choice field: a list of options, each with a display value and an export value, and the
 * selected export values.
 */
public interface ChoiceFormField {
	public Vector getDisplayValues();

	public Vector getExportValues();

	/**
	 * @return the selected export values, or null
	 */
	public Vector getSelectedValues();

	/**
	 * Replaces the options.
	 * 
	 * @param exportValues
	 *            the export values
	 * @param displayValues
	 *            the display values
	 */
	public void setOptions(Vector exportValues, Vector displayValues);
}
