package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;

/**
 * An object with named entries, such as a dictionary.
 */
public interface PdfElement {
	/**
	 * @return the entry with references followed, or null
	 */
	public PdfObject get(String key) throws PDFException;

	/**
	 * Sets an entry; a null value removes it.
	 */
	public void put(String key, PdfObject value);

	/**
	 * Removes an entry.
	 * 
	 * @return the value removed, or null
	 */
	public PdfObject remove(String key);
}
