package com.solvalio.pdf.util;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Removes what refers to the form of a document once its AcroForm entry has been dropped.
 */
public class FormCleanup {
	/**
	 * Removes the references to the form from the catalog and the objects it reaches: the
	 * NeedsRendering flag of an XFA form, and the usage rights signature (UR, UR3 entries of
	 * Perms), which grants rights on the form and no longer holds.
	 * 
	 * @param catalog
	 *            the document catalog.
	 * @throws PDFException
	 */
	public static void removeFormReferences(PdfDictionary catalog) throws PDFException {
		catalog.remove("NeedsRendering"); //$NON-NLS-1$
		PdfObject perms = catalog.get("Perms"); //$NON-NLS-1$
		if (perms instanceof PdfDictionary) {
			((PdfDictionary) perms).remove("UR"); //$NON-NLS-1$
			((PdfDictionary) perms).remove("UR3"); //$NON-NLS-1$
			if (((PdfDictionary) perms).size() == 0) {
				catalog.remove("Perms"); //$NON-NLS-1$
			}
		}
	}
}
