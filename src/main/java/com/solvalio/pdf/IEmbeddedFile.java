package com.solvalio.pdf;

import java.io.File;
import java.io.IOException;

/**
 * A file embedded in a document (an attachment).
 */
public interface IEmbeddedFile {
	/**
	 * @return the name the file is stored under.
	 */
	public String getFileName();

	/**
	 * Writes the contents of the embedded file to the given file, replacing it.
	 * 
	 * @param file
	 *            the file to write.
	 * @throws IOException
	 *             if the file cannot be written.
	 * @throws PDFException
	 *             if the embedded data cannot be read.
	 */
	public void saveFile(File file) throws IOException, PDFException;
}
