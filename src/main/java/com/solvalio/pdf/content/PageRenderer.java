package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.util.ContentSource;

import java.util.Vector;

/**
 * The content stream parser: reads the bytes of a content stream (a page, a form XObject, an
 * appearance or a Type 3 glyph procedure) and turns them into a list of PdfOperators, resolving the
 * named resources (fonts, XObjects, color spaces, patterns, ExtGStates) through its resources.
 */
public class PageRenderer {
	protected FontLoader resources;
	protected DocumentContext documentContext;
	protected Vector operators = new Vector();

	/**
	 * Constructor
	 * 
	 * @param resources
	 *            the resources the content refers to: a page's ResourceContext, or the FontLoader of a
	 *            Type 3 font's resources
	 * @param documentContext
	 *            the document
	 */
	public PageRenderer(FontLoader resources, DocumentContext documentContext) {
		this.resources = resources;
		this.documentContext = documentContext;
	}

	/**
	 * Parse content, appending its operators to the operator list
	 * 
	 * @param source
	 *            the content bytes
	 * @throws PDFException
	 *             if the content cannot be read
	 */
	public void parse(ContentSource source) throws PDFException {
		throw new UnsupportedOperationException("PENDING Render and print PDF pages");
	}

	/**
	 * Get the operators parsed so far
	 * 
	 * @return the operator list (the instance held by this parser)
	 */
	public Vector getOperators() {
		return operators;
	}
}
