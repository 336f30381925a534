package com.solvalio.pdf.store;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.util.PdfOutputStream;
import com.solvalio.writer.PdfFileWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The objects and trailer of an FDF file (forms data format), kept apart from any document.
 */
public class FdfStore extends ObjectStore {
	private static final byte[] HEADER = { '%', 'F', 'D', 'F', '-', '1', '.', '2', '\n', '%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n' };

	/**
	 * Creates an empty FDF store.
	 */
	public FdfStore() {
	}

	/**
	 * Reads an FDF file.
	 */
	public FdfStore(InputStream in) throws IOException, PDFException {
		read(in.readAllBytes(), null);
	}

	/**
	 * Writes the FDF file: header, objects, trailer.
	 */
	public void write(PdfOutputStream out) throws IOException, PDFException {
		PdfFileWriter w = new PdfFileWriter(trailer, null);
		w.collect(null);
		Vector<PdfObject> objs = w.getObjects();
		for (int i = 0; i < objs.size(); i++) {
			out.setObjectNumber(objs.get(i), i + 1, 0);
		}
		out.write(HEADER);
		for (int i = 0; i < objs.size(); i++) {
			out.writeString((i + 1) + " 0 obj\n"); //$NON-NLS-1$
			objs.get(i).writeObject(out, null, i + 1, 0);
			out.writeString("\nendobj\n"); //$NON-NLS-1$
		}
		PdfDictionary t = new PdfDictionary();
		PdfObject root = trailer.get("Root"); //$NON-NLS-1$
		if (root != null) {
			t.put("Root", new PdfReference(root)); //$NON-NLS-1$
		}
		out.writeString("trailer\n"); //$NON-NLS-1$
		t.writeObject(out, null, 0, 0);
		out.writeString("\n%%EOF\n"); //$NON-NLS-1$
		out.flush();
	}
}
