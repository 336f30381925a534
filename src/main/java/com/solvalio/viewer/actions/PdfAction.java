package com.solvalio.viewer.actions;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * An action of a document (a link, a bookmark or a field trigger runs it), as the viewer carries
 * it out.
 */
public abstract class PdfAction {
	private PdfDictionary dictionary;

	protected PdfAction() {
	}

	/**
	 * @param dictionary
	 *            the action dictionary, or null
	 */
	protected PdfAction(PdfDictionary dictionary) {
		this.dictionary = dictionary;
	}

	/**
	 * @return the action dictionary, or null for actions made by the library
	 */
	public PdfDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * @return the action type (S entry), e.g. GoTo or URI
	 */
	public abstract String getType();
}
