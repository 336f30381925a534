package com.solvalio.core.navigation.outline;

import com.solvalio.core.document.AbstractDocument;
import com.solvalio.core.document.FormsHandler;
import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.resources.document.OptionalContentManager;

import java.util.Hashtable;

/**
 * An entry of the outline of a document, backed by its outline item dictionary (or by the
 * Outlines dictionary for the root).
 */
public class OutlineBookmark extends Bookmark {
	private OutlineBookmark parent;

	private PdfDictionary dictionary;

	private PdfDictionary catalog;

	private AbstractDocument document;

	private FormsHandler formsHandler;

	/**
	 * The optional content of the document, for entries shown only with some layers.
	 */
	private OptionalContentManager optionalContent;

	private boolean root;

	/**
	 * Creates an outline entry.
	 * 
	 * @param parent
	 *            the parent entry, or null for the root.
	 * @param dictionary
	 *            the outline item dictionary, or the Outlines dictionary for the root.
	 * @param catalog
	 *            the document catalog.
	 * @param document
	 *            the document.
	 * @param formsHandler
	 *            the forms handler of the document, which resolves named destinations.
	 * @param optionalContent
	 *            the optional content of the document.
	 * @param root
	 *            true for the outline root.
	 */
	public OutlineBookmark(OutlineBookmark parent, PdfDictionary dictionary, PdfDictionary catalog,
			AbstractDocument document, FormsHandler formsHandler, OptionalContentManager optionalContent,
			boolean root) {
		this.parent = parent;
		this.dictionary = dictionary;
		this.catalog = catalog;
		this.document = document;
		this.formsHandler = formsHandler;
		this.optionalContent = optionalContent;
		this.root = root;
	}

	/**
	 * Appends copies of the entries of another outline under this one.
	 * 
	 * @param document
	 *            the document this outline belongs to.
	 * @param source
	 *            the outline root of the source document.
	 * @param mappedRefs
	 *            source objects and their copies in this document.
	 * @param formsHandler
	 *            the forms handler of this document.
	 * @param optionalContent
	 *            the optional content of this document.
	 * @throws PDFException
	 */
	public void appendOutlines(PdfDocument document, OutlineBookmark source, Hashtable mappedRefs,
			FormsHandler formsHandler, OptionalContentManager optionalContent) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Removes the destinations that point at a removed page.
	 * 
	 * @param pageDict
	 *            the dictionary of the removed page.
	 * @param page
	 *            the removed page.
	 * @throws PDFException
	 */
	public void removePage(PdfDictionary pageDict, PdfPage page) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
