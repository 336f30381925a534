/*
 * Reads the whole file into memory through read before the superclass stores the bytes, then keeps
 * the File so getFile and the inherited getPath can report where the document came from.
 */
package com.solvalio.pdf.source;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A document read from a file.
 */
public class FileSource extends DocumentSource {
	private File file;

	/**
	 * @param fileName
	 *            path of the file
	 */
	public FileSource(String fileName) throws PDFException {
		this(new File(fileName));
	}

	public FileSource(File file) throws PDFException {
		// read is static because it runs before the superclass constructor finishes; a failed read
		// throws before any source exists.
		super(read(file));
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	private static byte[] read(File file) throws PDFException {
		try {
			InputStream in = new FileInputStream(file);
			try {
				return StreamUtils.readFully(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file gets its own message.
			throw new PDFException("File not found: " + file.getPath(), e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new PDFException("Error reading " + file.getPath() + " (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
