package com.solvalio.pdf.form;

import com.solvalio.pdf.form.choice.FormField;

/**
 * A widget of an interactive form.
 */
public interface WidgetElement {
	/**
	 * @return the field the widget shows
	 */
	public FormField getFormField();
}
