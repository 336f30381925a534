package com.solvalio.pdf.form.fields;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.choice.FormDocument;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.scripting.context.FieldContext;

/**
 * A field whose value is laid out as variable text: besides the default appearance it has a
 * quadding (Q entry) and a maximum length (MaxLen entry).
 */
public abstract class FormContext extends FormField {

	protected FormContext(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}

	/**
	 * @return the quadding of the text (Q entry, inherited): 0 left, 1 centred, 2 right
	 */
	public int getQuadding() {
		PdfObject q = getInherited("Q"); //$NON-NLS-1$
		return q != null ? q.intValue() : 0;
	}

	/**
	 * @return the maximum length of the text (MaxLen entry, inherited), 0 for no limit
	 */
	public int getMaxLen() {
		PdfObject m = getInherited("MaxLen"); //$NON-NLS-1$
		return m != null ? m.intValue() : 0;
	}

	/**
	 * Sets the maximum length of the text and writes the MaxLen entry; 0 removes it.
	 */
	public void setMaxLen(int maxLen) {
		if (fieldDictionary != null) {
			if (maxLen > 0) {
				fieldDictionary.put("MaxLen", new PdfNumber(maxLen)); //$NON-NLS-1$
			} else {
				fieldDictionary.remove("MaxLen"); //$NON-NLS-1$
			}
		}
	}
}
