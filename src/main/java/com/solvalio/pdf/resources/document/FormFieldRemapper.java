package com.solvalio.pdf.resources.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;

import java.util.Hashtable;

/**
 * Renames the form fields of a page that is copied into another document, so that its fields
 * do not clash with the fields already there.
 */
public class FormFieldRemapper {
	/**
	 * The page dictionary whose widgets and fields are remapped.
	 */
	private PdfDictionary pageDict;

	/**
	 * Creates the remapper of a page.
	 * 
	 * @param pageDict
	 *            the page dictionary.
	 */
	public FormFieldRemapper(PdfDictionary pageDict) {
		this.pageDict = pageDict;
	}

	/**
	 * Prepares a copied page dictionary for remapping.
	 * 
	 * @param pageDict
	 *            the copied page dictionary.
	 * @throws PDFException
	 */
	public static void remapPage(PdfDictionary pageDict) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Records the fully qualified names of the fields of the page.
	 * 
	 * @param pairs
	 *            the table to fill.
	 * @throws PDFException
	 */
	public void collectFields(Hashtable pairs) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Records the field kids of the page.
	 * 
	 * @param pairs
	 *            the table to fill.
	 * @throws PDFException
	 */
	public void collectKids(Hashtable pairs) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Renames the fields of the page that clash with the given ones.
	 * 
	 * @param pairs
	 *            the fields already in the target document.
	 * @param mapping
	 *            the table that receives the renamed objects.
	 * @throws PDFException
	 */
	public void remapFields(Hashtable pairs, Hashtable mapping) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Renames the field kids of the page that clash with the given ones.
	 * 
	 * @param pairs
	 *            the field kids already in the target document.
	 * @param mapping
	 *            the table that receives the renamed objects.
	 * @throws PDFException
	 */
	public void remapKids(Hashtable pairs, Hashtable mapping) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
