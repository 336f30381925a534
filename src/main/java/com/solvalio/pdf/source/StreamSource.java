package com.solvalio.pdf.source;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A document read from a stream. The stream is read to its end but not closed.
 */
public class StreamSource extends DocumentSource {

	public StreamSource(InputStream in) throws PDFException {
		super(read(in));
	}

	private static byte[] read(InputStream in) throws PDFException {
		if (in == null) {
			throw new PDFException("No input stream"); //$NON-NLS-1$
		}
		try {
			return StreamUtils.readFully(in);
		} catch (IOException e) {
			throw new PDFException("Error reading from input stream (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
