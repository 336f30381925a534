package com.solvalio.pdf.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 hash built up piece by piece, as used by the standard security handler; done by the
 * Java cryptography extension.
 */
public class DigestBuilder {
	private final MessageDigest md5;

	public DigestBuilder() {
		try {
			md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides MD5.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds bytes to the hash; null adds nothing.
	 */
	public void update(byte[] bytes) {
		if (bytes != null) {
			md5.update(bytes);
		}
	}

	/**
	 * Adds one byte to the hash.
	 */
	public void updateByte(byte b) {
		md5.update(b);
	}

	/**
	 * Adds part of an array to the hash.
	 */
	public void updateRange(byte[] bytes, int offset, int length) {
		md5.update(bytes, offset, length);
	}

	/**
	 * Finishes the hash and resets the builder.
	 * 
	 * @return the 16 bytes of the hash
	 */
	public byte[] digest() {
		return md5.digest();
	}
}
