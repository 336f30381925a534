package com.solvalio.pdf.form.impl;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.choice.FormDocument;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.choice.PdfAnnotation;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.scripting.context.FieldContext;

/**
 * A signature field that a document signs when it is saved.
 */
public class SignatureFieldImpl extends PdfAnnotation {

	public SignatureFieldImpl(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}

	/**
	 * Points the field at its signature: the V entry refers to the signature dictionary and, when
	 * there is one, the normal appearance (N entry of AP) to the appearance stream.
	 * 
	 * @param signature
	 *            reference of the signature dictionary
	 * @param appearance
	 *            reference of the appearance stream, or null
	 */
	public void setSignature(PdfRef signature, PdfRef appearance) {
		if (fieldDictionary == null) {
			return;
		}
		fieldDictionary.put("V", signature); //$NON-NLS-1$
		if (appearance != null) {
			PdfDictionary ap = new PdfDictionary();
			ap.put("N", appearance); //$NON-NLS-1$
			fieldDictionary.put("AP", ap); //$NON-NLS-1$
		}
	}
}
