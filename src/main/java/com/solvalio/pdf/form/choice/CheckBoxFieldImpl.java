/*
 * Represents a check box field, built by FieldBuilder when FT is a button type and neither the
 * pushbutton nor the radio flag is set in Ff. It reads its state through CheckBoxField and exposes
 * that state through the CheckBoxFormField interface.
 */
package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.CheckBoxFormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.scripting.context.FieldContext;

/**
 * A check box field.
 */
public class CheckBoxFieldImpl extends CheckBoxField implements CheckBoxFormField {

	/**
	 * FieldBuilder passes null for the font loader and the field context.
	 */
	public CheckBoxFieldImpl(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}

	/**
	 * @return the export value of the box when it is checked, else "Off"
	 */
	public String getCheckedValue() {
		// Returns whatever the inherited getValueString yields; this class adds no logic of its
		// own.
		return getValueString();
	}
}
