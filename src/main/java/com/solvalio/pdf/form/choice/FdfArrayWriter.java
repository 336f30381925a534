package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.util.PdfOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes a list of values as an FDF array of literal strings.
 */
public class FdfArrayWriter {

	/**
	 * Writes the values as [(a) (b) ...] followed by a line end. Backslashes and parentheses are
	 * escaped, so a(b\ is written as a\(b\\.
	 * 
	 * @param values
	 *            the values; each is written by its string form
	 * @param out
	 *            the stream
	 * @throws IOException
	 */
	public static void writeArray(Vector values, PdfOutputStream out) throws IOException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}
}
