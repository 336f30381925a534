package com.solvalio.pdf.form.impl;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Collection;
import java.util.Vector;

/**
 * The form of a document as the viewer's actions use it.
 */
public class AcroFormImpl extends AcroFormModel {

	public AcroFormImpl(PdfDocument document) {
		super(document);
	}

	/**
	 * Creates the form of a document read from its AcroForm dictionary.
	 */
	public AcroFormImpl(PdfDocument document, PdfDictionary dictionary) {
		super(document, dictionary);
	}

	/**
	 * Resets some fields of the form (a reset-form action with a Fields entry).
	 * 
	 * @param fields
	 *            the fields named by the action: a collection of fields, field names or name
	 *            strings
	 * @param exclude
	 *            false to reset the fields named, true to reset all the others
	 * @throws PDFException
	 */
	public void resetSelectedFields(Object fields, boolean exclude) throws PDFException {
		Vector named = new Vector();
		if (fields instanceof Collection) {
			Object[] items = ((Collection) fields).toArray();
			for (int i = 0; i < items.length; i++) {
				FormField f = toField(items[i]);
				if (f != null) {
					named.add(f);
				}
			}
		} else {
			FormField f = toField(fields);
			if (f != null) {
				named.add(f);
			}
		}
		if (!exclude) {
			for (int i = 0; i < named.size(); i++) {
				((FormField) named.get(i)).resetValue();
			}
		} else {
			Vector all = getFields();
			for (int i = 0; i < all.size(); i++) {
				if (!named.contains(all.get(i))) {
					((FormField) all.get(i)).resetValue();
				}
			}
		}
	}

	private FormField toField(Object item) {
		if (item instanceof FormField) {
			return (FormField) item;
		}
		if (item instanceof PdfObject) {
			return getField(((PdfObject) item).getStringValue());
		}
		return item != null ? getField(item.toString()) : null;
	}
}
