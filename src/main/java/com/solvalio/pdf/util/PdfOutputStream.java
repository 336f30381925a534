package com.solvalio.pdf.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream a document is written to; it counts the bytes written so that object offsets can
 * be recorded.
 */
public class PdfOutputStream extends FilterOutputStream {
	private long position;

	public PdfOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * @return the number of bytes written so far
	 */
	public long position() {
		return position;
	}

	public void write(int b) throws IOException {
		out.write(b);
		position++;
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		position += len;
	}

	/**
	 * Writes a char as one byte.
	 */
	public void write(char c) throws IOException {
		write((int) (c & 0xff));
	}

	/**
	 * Writes a string one byte per char, the low byte.
	 */
	public void writeString(String s) throws IOException {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) s.charAt(i);
		}
		write(b, 0, b.length);
	}
}
