package com.solvalio.page.content;

import com.solvalio.page.PdfDocument;

import java.awt.print.PageFormat;

/**
 * Converts plain text into pages of a document, laid out on a page format.
 */
public class TextConverter {
	protected PdfDocument document;
	protected String text;
	protected PageFormat pageFormat;

	/**
	 * Constructor
	 * 
	 * @param document
	 *            the document the pages are added to
	 * @param text
	 *            the text
	 * @param pageFormat
	 *            the page size and margins
	 */
	public TextConverter(PdfDocument document, String text, PageFormat pageFormat) {
		this.document = document;
		this.text = text;
		this.pageFormat = pageFormat;
	}

	/**
	 * Lay out the text and add the pages
	 */
	public void convert() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
