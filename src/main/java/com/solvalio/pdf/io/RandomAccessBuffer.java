package com.solvalio.pdf.io;

import com.solvalio.signing.SignatureDigest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A growable in-memory byte buffer that is written like an output stream and can then be
 * changed and read at any position, as needed to fill in a signature after the document is
 * written.
 */
public class RandomAccessBuffer extends OutputStream {
	private byte[] buf;
	private int count;

	public RandomAccessBuffer() {
		buf = new byte[8192];
	}

	private void ensure(long size) throws IOException {
		if (size > Integer.MAX_VALUE - 8) {
			throw new IOException("Buffer too large: " + size); //$NON-NLS-1$
		}
		if (size > buf.length) {
			long n = Math.max(size, (long) buf.length * 2);
			byte[] b = new byte[(int) Math.min(n, Integer.MAX_VALUE - 8)];
			System.arraycopy(buf, 0, b, 0, count);
			buf = b;
		}
	}

	public void write(int b) throws IOException {
		ensure(count + 1L);
		buf[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		ensure((long) count + len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	 * @return the number of bytes in the buffer
	 */
	public long size() {
		return count;
	}

	/**
	 * Overwrites bytes at a position, growing the buffer when they reach past its end.
	 */
	public void writeBytes(byte[] bytes, long position) throws IOException {
		if (position < 0) {
			throw new IOException("Negative position: " + position); //$NON-NLS-1$
		}
		long end = position + bytes.length;
		ensure(end);
		System.arraycopy(bytes, 0, buf, (int) position, bytes.length);
		if (end > count) {
			count = (int) end;
		}
	}

	/**
	 * Feeds a range of the buffer to a signature digest.
	 */
	public void hashRange(SignatureDigest digest, long start, long length) throws IOException {
		if (start < 0 || length < 0 || start + length > count) {
			throw new IOException("Range outside the buffer: " + start + "+" + length); //$NON-NLS-1$ //$NON-NLS-2$
		}
		digest.update(buf, (int) start, (int) length);
	}

	/**
	 * Writes the whole buffer to a stream.
	 */
	public void writeTo(OutputStream out) throws IOException {
		out.write(buf, 0, count);
	}
}
