package com.solvalio.pdf.font.loader;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * Something that holds a Resources dictionary.
 */
public interface ResourceLoader {
	/**
	 * The Resources dictionary, or one of its category dictionaries.
	 * 
	 * @param category
	 *            the category (Font, XObject, ExtGState, ...), or null for the Resources
	 *            dictionary itself
	 * @param create
	 *            true to create the dictionary when it is missing
	 * @return the dictionary, or null when it is missing and create is false
	 */
	public PdfDictionary getResources(String category, boolean create) throws PDFException;
}
