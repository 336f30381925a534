package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.objects.PdfString;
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
		out.write('[');
		for (int i = 0; values != null && i < values.size(); i++) {
			if (i > 0) {
				out.write(' ');
			}
			out.write(PdfString.encode(PdfString.toBytes(String.valueOf(values.get(i))), true, true));
		}
		out.writeString("]\n"); //$NON-NLS-1$
	}
}
