package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * A non-terminal field: it holds no value of its own, only the fields under it (Kids) and the
 * entries they inherit.
 */
public class FieldGroup extends FormField {

	public FieldGroup(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, DocumentContext context, int objectNumber, int generation) throws PDFException {
		super(formDoc, parent, fieldDict, null, context, objectNumber, generation, null);
	}

	@Override
	protected void loadFromDictionary(FormField parent, PdfDictionary fieldDict) {
	}

	@Override
	protected String getValueString() {
		return null;
	}
}
