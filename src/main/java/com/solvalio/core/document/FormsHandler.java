package com.solvalio.core.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * Keeps the document-level objects that form fields, annotations and outlines refer to (the
 * name trees of the catalog), and updates them when pages are copied in or removed.
 */
public class FormsHandler {
	/**
	 * The document catalog.
	 */
	private PdfDictionary catalog;

	/**
	 * The document the catalog belongs to.
	 */
	private AbstractDocument document;

	/**
	 * Creates the handler of a document.
	 * 
	 * @param catalog
	 *            the document catalog.
	 * @param document
	 *            the document.
	 */
	public FormsHandler(PdfDictionary catalog, AbstractDocument document) {
		this.catalog = catalog;
		this.document = document;
	}

	/**
	 * Merges the name trees of a source catalog into a target catalog, translating references
	 * through the table of copied objects.
	 * 
	 * @param target
	 *            the catalog that receives the names.
	 * @param source
	 *            the catalog the names come from.
	 * @param mappedRefs
	 *            source objects and their copies in the target document.
	 * @throws PDFException
	 */
	public static void mergeNames(PdfDictionary target, PdfDictionary source, Hashtable mappedRefs)
			throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Points the destination of a copied action at the copied pages.
	 * 
	 * @param action
	 *            the action dictionary, may be null.
	 * @param copiedPages
	 *            the copied page dictionaries.
	 * @throws PDFException
	 */
	public static void remapAction(Object action, HashSet copiedPages) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Points a destination entry of a copied dictionary at the copied pages.
	 * 
	 * @param dict
	 *            the dictionary holding the destination.
	 * @param key
	 *            the key of the destination.
	 * @param copiedPages
	 *            the copied page dictionaries.
	 * @throws PDFException
	 */
	public static void remapDestination(PdfDictionary dict, String key, HashSet copiedPages) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Removes what refers to a page that is removed from the document.
	 * 
	 * @param catalog
	 *            the document catalog.
	 * @param pageDict
	 *            the removed page.
	 * @param pagesDict
	 *            the Pages node.
	 * @param pageIndex
	 *            the 0-based index the page had.
	 * @throws PDFException
	 */
	public void removePage(PdfDictionary catalog, PdfDictionary pageDict, PdfDictionary pagesDict, int pageIndex)
			throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
