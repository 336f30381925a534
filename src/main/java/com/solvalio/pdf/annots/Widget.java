package com.solvalio.pdf.annots;

import com.solvalio.pdf.form.choice.FormField;

/**
 * Public view of a form field widget: an annotation that shows one field on a page.
 */
public interface Widget extends Annotation {
	/**
	 * @return the field this widget shows
	 */
	public FormField getField();
}
