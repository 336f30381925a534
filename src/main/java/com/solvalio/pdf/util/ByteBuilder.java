package com.solvalio.pdf.util;

import java.io.ByteArrayOutputStream;

/**
 * Builds a byte array from strings and byte arrays. Strings are added one byte per char, the
 * low byte, as content streams hold them.
 */
public class ByteBuilder {
	private final ByteArrayOutputStream out;

	public ByteBuilder() {
		this(256);
	}

	/**
	 * @param capacity
	 *            initial capacity in bytes
	 */
	public ByteBuilder(int capacity) {
		out = new ByteArrayOutputStream(capacity);
	}

	public void append(String s) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				out.write(s.charAt(i));
			}
		}
	}

	public void append(byte[] bytes) {
		if (bytes != null) {
			out.write(bytes, 0, bytes.length);
		}
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
