package com.solvalio.pdf.form.choice;

/**
 * Root of the form fields: every field belongs to a form, has a name, can be required and has a
 * default appearance for its text.
 */
public abstract class AbstractField {
	/**
	 * The form the field belongs to, or null.
	 */
	protected AcroForm form;

	/**
	 * @return the form the field belongs to, or null
	 */
	public AcroForm getForm() {
		return form;
	}

	/**
	 * @return the fully qualified name of the field
	 */
	public abstract String getName();

	/**
	 * @return true if the field must have a value when the form is submitted
	 */
	public abstract boolean isRequired();

	/**
	 * @param required
	 *            true if the field must have a value when the form is submitted
	 */
	public abstract void setRequired(boolean required);

	/**
	 * @return the default appearance of the field text (font, size and colour)
	 */
	public abstract FormField.DefaultAppearance getAppearance();
}
