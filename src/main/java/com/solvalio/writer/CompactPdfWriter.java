package com.solvalio.writer;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.PdfOutputStream;

import java.io.IOException;

/**
 * Writes a document as a new file holding only the objects reachable from its trailer and
 * pages, packed into object streams.
 */
public class CompactPdfWriter {
	private final WriterConfig config;

	public CompactPdfWriter(WriterConfig config) {
		this.config = config;
	}

	/**
	 * Writes the document.
	 */
	public void write(PdfOutputStream out) throws IOException, PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
