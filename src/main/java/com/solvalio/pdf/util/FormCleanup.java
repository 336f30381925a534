package com.solvalio.pdf.util;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * Removes what refers to the form of a document once its AcroForm entry has been dropped.
 */
public class FormCleanup {
	/**
	 * Removes the references to the form from the catalog and the objects it reaches.
	 * 
	 * @param catalog
	 *            the document catalog.
	 * @throws PDFException
	 */
	public static void removeFormReferences(PdfDictionary catalog) throws PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}
}
