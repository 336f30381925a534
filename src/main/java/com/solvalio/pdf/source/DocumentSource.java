package com.solvalio.pdf.source;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where a document is read from. The whole input is read into memory when the source is made,
 * so the document can be read at any position and the original input is not needed after that.
 */
public abstract class DocumentSource {
	private byte[] data;

	protected DocumentSource(byte[] data) {
		this.data = data;
	}

	/**
	 * @return the bytes of the document, or null once the source is closed
	 */
	public byte[] getBytes() {
		return data;
	}

	/**
	 * @return the length of the document in bytes
	 */
	public int getLength() {
		return data != null ? data.length : 0;
	}

	/**
	 * @return a stream over the bytes of the document
	 */
	public InputStream getInputStream() throws IOException {
		if (data == null) {
			throw new IOException("Source closed"); //$NON-NLS-1$
		}
		return new ByteArrayInputStream(data);
	}

	/**
	 * @return the path of the file the document was read from, or null
	 */
	public String getPath() {
		File file = getFile();
		return file != null ? file.getPath() : null;
	}

	/**
	 * @return the file the document was read from, or null
	 */
	public File getFile() {
		return null;
	}

	/**
	 * Releases the bytes of the document.
	 */
	public void close() throws IOException {
		data = null;
	}
}
