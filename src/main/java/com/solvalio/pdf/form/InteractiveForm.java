package com.solvalio.pdf.form;

import com.solvalio.pdf.form.choice.FormField;

import java.util.Vector;

/**
 * The interactive form of a document.
 */
public interface InteractiveForm {
	/**
	 * @return the fields of the form
	 */
	public Vector getFields();

	/**
	 * @return the field with the given full name, or null
	 */
	public FormField getField(String name);
}
