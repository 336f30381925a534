package com.solvalio.pdf.objects;

/**
 * A resource dictionary (fonts, XObjects, colour spaces, patterns, shadings, graphics states,
 * properties). It shares its entries with the dictionary it was made from.
 */
public class PdfResources extends PdfDictionary {

	public PdfResources() {
	}

	/**
	 * A view of the given resource dictionary: changes to either are seen by both.
	 */
	public PdfResources(PdfDictionary dictionary) {
		entries = dictionary.entries;
		reference = dictionary.reference;
		parent = dictionary.parent;
	}

	PdfDictionary newInstance() {
		return new PdfResources();
	}
}
