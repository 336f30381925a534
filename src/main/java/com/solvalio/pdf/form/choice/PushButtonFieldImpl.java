/*
 * Models a push button, which holds no value: it reports the button field type, reads nothing of
 * its own from the field dictionary and returns no value string.
 */
package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.PushButtonFormField;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * A push button field: it holds no value and runs the actions of its widgets.
 */
public class PushButtonFieldImpl extends FormField implements PushButtonFormField {

	public PushButtonFieldImpl(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, DocumentContext context, int objectNumber, int generation) throws PDFException {
		// Null is passed for the font loader and the field context, so a push button is built
		// without either.
		super(formDoc, parent, fieldDict, null, context, objectNumber, generation, null);
	}

	@Override
	public String getFieldType() {
		// The button type constant is shared with check boxes, so the field type alone does not
		// tell a push button from a check box.
		return CheckBoxField.BUTTON_TYPE;
	}

	@Override
	protected void loadFromDictionary(FormField parent, PdfDictionary fieldDict) {
	}

	@Override
	protected String getValueString() {
		return null;
	}
}
