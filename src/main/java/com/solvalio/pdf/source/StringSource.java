package com.solvalio.pdf.source;

import com.solvalio.pdf.PDFException;

/**
 * A document read from a file named by a string; the same as a {@link FileSource}.
 */
public class StringSource extends FileSource {

	/**
	 * @param fileName
	 *            path of the file
	 */
	public StringSource(String fileName) throws PDFException {
		super(fileName);
	}
}
