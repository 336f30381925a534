package com.solvalio.viewer.actions;

import com.solvalio.pdf.form.choice.FormField;

/**
 * Hide or show a form field.
 */
public class HideAction extends PdfAction {
	private final FormField field;
	private final String fieldName;
	private final boolean hide;

	/**
	 * @param field
	 *            the field, or null when only its name is known
	 * @param fieldName
	 *            the fully qualified name of the field
	 * @param hide
	 *            true to hide the field, false to show it
	 */
	public HideAction(FormField field, String fieldName, boolean hide) {
		this.field = field;
		this.fieldName = fieldName;
		this.hide = hide;
	}

	public String getType() {
		return "Hide"; //$NON-NLS-1$
	}

	/**
	 * @return the field, or null when only its name is known
	 */
	public FormField getField() {
		return field;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isHide() {
		return hide;
	}
}
