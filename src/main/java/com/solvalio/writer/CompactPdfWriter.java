package com.solvalio.writer;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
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
		PdfFileWriter writer = new PdfFileWriter(config.getTrailer(), config.getSecurityHandler());
		writer.collect(config.getPages());
		PdfObject v = config.getSecurityHandler() != null ? config.getSecurityHandler().getEncryptDict().getRaw("V") : null; //$NON-NLS-1$
		writer.writeCompressed(out, v != null && v.intValue() >= 5 ? "1.7" : "1.5"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
