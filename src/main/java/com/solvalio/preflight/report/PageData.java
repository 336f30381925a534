package com.solvalio.preflight.report;

import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * What a preflight analysis reads of a page: its dictionary, the remapper of its fields or
 * contents, the page and its document.
 */
public class PageData {
	/**
	 * The document of the page
	 */
	public PdfDocument document;

	public PdfDictionary pageDict;
	public Object remapper;
	public PdfPage page;

	/**
	 * The data of the document the page is analysed with, set when that data is made
	 */
	public DocumentData documentData;

	/**
	 * Creates the data of a page.
	 * 
	 * @param pageDict
	 *            the page dictionary
	 * @param remapper
	 *            the field or content remapper of the page
	 * @param page
	 *            the page
	 */
	public PageData (PdfDictionary pageDict, Object remapper, PdfPage page) {
		this.pageDict = pageDict;
		this.remapper = remapper;
		this.page = page;
		this.document = page.getDocument ();
	}

	/**
	 * Returns the height of the media box of the page
	 */
	public double getHeight () {
		return page.getMediaBox ().getHeight ();
	}
}
