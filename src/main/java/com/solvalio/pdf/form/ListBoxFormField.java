package com.solvalio.pdf.form;

/**
 * A choice field shown as a scrolling list.
 */
public interface ListBoxFormField extends ChoiceFormField {
	/**
	 * @return true if several options can be selected
	 */
	public boolean isMultiSelect();
}
