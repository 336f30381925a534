package com.solvalio.pdf.form.choice;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.store.ObjectStore;

/**
 * The form of a document as pages and viewers edit it: fields are added to it and removed from it
 * and looked up by name.
 */
public class AcroFormModel extends AcroForm {

	public AcroFormModel(PdfDocument document) {
		super(document);
	}

	/**
	 * Creates the form of a document read from its AcroForm dictionary.
	 */
	public AcroFormModel(PdfDocument document, PdfDictionary dictionary) {
		super(document, dictionary);
	}

	/**
	 * Adds a new field to the form: it is registered, and its dictionary is added to the Fields
	 * array of the target form (this form when the target is null), as an object of the store when
	 * a store is given.
	 * 
	 * @param store
	 *            the object store of the document, or null
	 * @param target
	 *            the form whose dictionary receives the field, or null
	 * @param field
	 *            the field
	 * @throws PDFException
	 */
	public void addField(ObjectStore store, AcroForm target, PdfAnnotation field) throws PDFException {
		registerField(field);
		AcroForm form = target != null ? target : this;
		if (form != this) {
			form.registerField(field);
		}
		PdfDictionary dict = field.getDictionary();
		if (dict != null) {
			if (store != null) {
				PdfRef ref = dict.getRef() != null ? dict.getRef() : store.addObject(dict);
				form.getFieldsArray().add(ref);
			} else {
				form.getFieldsArray().addIndirect(dict);
			}
		}
	}

	/**
	 * @return the field given as a field or by its fully qualified name, or null
	 */
	public FormField getField(Object field) {
		if (field instanceof FormField) {
			return (FormField) field;
		}
		return field != null ? getField(field.toString()) : null;
	}
}
