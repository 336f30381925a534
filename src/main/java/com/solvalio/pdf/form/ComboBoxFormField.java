package com.solvalio.pdf.form;

/**
 * A choice field shown as a drop-down list, optionally with an editable text.
 */
public interface ComboBoxFormField extends ChoiceFormField {
	/**
	 * @return true if a value can be typed in
	 */
	public boolean isEdit();
}
