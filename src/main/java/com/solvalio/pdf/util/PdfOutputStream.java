package com.solvalio.pdf.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The stream a document is written to; it counts the bytes written so that object offsets can
 * be recorded.
 */
public class PdfOutputStream extends FilterOutputStream {
	private long position;

	/**
	 * The numbers the objects get in the file being written, by object identity.
	 */
	private Map<Object, int[]> numbers = new IdentityHashMap<Object, int[]>();

	public PdfOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * A stream that writes references with the object numbers of another one, for objects
	 * written apart (in an object stream) and then copied into the file.
	 */
	public PdfOutputStream(OutputStream out, PdfOutputStream numbering) {
		super(out);
		numbers = numbering.numbers;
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
		write(c & 0xff);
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

	/**
	 * Sets the number an object is written under; references to it are written with it.
	 */
	public void setObjectNumber(Object obj, int number, int generation) {
		numbers.put(obj, new int[] { number, generation });
	}

	/**
	 * @return the number the object is written under, or 0 when it has none
	 */
	public int getObjectNumber(Object obj) {
		int[] n = numbers.get(obj);
		return n != null ? n[0] : 0;
	}

	/**
	 * @return the generation the object is written with, 0 when it has none
	 */
	public int getGeneration(Object obj) {
		int[] n = numbers.get(obj);
		return n != null ? n[1] : 0;
	}
}
