package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.ComboBoxFormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.scripting.context.FieldContext;

/**
 * A choice field shown as a drop-down list, optionally with an editable text (Combo flag set).
 */
public class ComboBoxFieldImpl extends ChoiceField implements ComboBoxFormField {

	public ComboBoxFieldImpl(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}
}
