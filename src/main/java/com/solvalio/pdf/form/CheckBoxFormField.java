package com.solvalio.pdf.form;

import java.util.Vector;

/**
 * A check box field.
 */
public interface CheckBoxFormField {
	/**
	 * @return the current value: the export value of the checked box, or "Off"
	 */
	public String getCheckedValue();

	/**
	 * @return the widgets of the field
	 */
	public Vector getWidgets();
}
