package com.solvalio.pdf.util;

import java.io.ByteArrayOutputStream;

/**
 * Builds a byte array from bytes and byte arrays.
 */
public class ByteArrayBuilder {
	private final ByteArrayOutputStream out;

	/**
	 * @param capacity
	 *            initial capacity in bytes
	 */
	public ByteArrayBuilder(int capacity) {
		out = new ByteArrayOutputStream(capacity);
	}

	public void write(byte b) {
		out.write(b);
	}

	public void write(byte[] bytes) {
		if (bytes != null) {
			out.write(bytes, 0, bytes.length);
		}
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
