/*
 * Represents a choice field displayed as a scrolling list. The class has only a constructor, so
 * all its behaviour comes from ChoiceField, and it adds the ListBoxFormField type.
 */
package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.ListBoxFormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.scripting.context.FieldContext;

/**
 * A choice field shown as a scrolling list (Combo flag clear).
 */
public class ListBoxFieldImpl extends ChoiceField implements ListBoxFormField {

	public ListBoxFieldImpl(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		// Every argument is passed on unchanged and in the same order, so a list box is built just
		// as its superclass builds it.
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}
}
