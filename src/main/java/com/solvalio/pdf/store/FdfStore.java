package com.solvalio.pdf.store;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.PdfOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * The objects and trailer of an FDF file (forms data format), kept apart from any document.
 */
public class FdfStore extends ObjectStore {

	/**
	 * Creates an empty FDF store.
	 */
	public FdfStore() {
	}

	/**
	 * Reads an FDF file.
	 */
	public FdfStore(InputStream in) throws IOException, PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Writes the FDF file: header, objects, trailer.
	 */
	public void write(PdfOutputStream out) throws IOException, PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}
}
