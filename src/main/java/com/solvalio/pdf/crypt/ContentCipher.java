package com.solvalio.pdf.crypt;

import com.solvalio.pdf.PDFException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encrypts and decrypts the strings and streams of a document. Each indirect object gets its
 * own key, made from the file encryption key and the object and generation numbers (PDF
 * specification, algorithm 1), except with 256-bit AES, where the file key is used as it is.
 */
public abstract class ContentCipher {
	/**
	 * The file encryption key.
	 */
	protected final byte[] fileKey;

	/**
	 * @param keyBits
	 *            length of the file key in bits
	 * @param key
	 *            the file key; only the first keyBits / 8 bytes are used
	 */
	protected ContentCipher(int keyBits, byte[] key) {
		if (key == null) {
			fileKey = new byte[0];
		} else {
			int n = Math.min(Math.max(keyBits / 8, 0), key.length);
			if (n == 0) {
				n = key.length;
			}
			fileKey = new byte[n];
			System.arraycopy(key, 0, fileKey, 0, n);
		}
	}

	/**
	 * Encrypts the string or stream data of an object.
	 * 
	 * @param data
	 *            the plain bytes
	 * @param objectNumber
	 *            number of the indirect object the data belongs to
	 * @param generation
	 *            generation of that object
	 * @return the encrypted bytes
	 */
	public abstract byte[] encrypt(byte[] data, int objectNumber, int generation) throws PDFException;

	/**
	 * Decrypts the string or stream data of an object.
	 * 
	 * @param data
	 *            the encrypted bytes
	 * @param objectNumber
	 *            number of the indirect object the data belongs to
	 * @param generation
	 *            generation of that object
	 * @return the plain bytes
	 */
	public abstract byte[] decrypt(byte[] data, int objectNumber, int generation) throws PDFException;

	/**
	 * The key of one object: the MD5 hash of the file key, the low three bytes of the object
	 * number and the low two bytes of the generation, low byte first, followed by "sAlT" for
	 * AES, cut to the file key length plus 5 and at most 16 bytes.
	 */
	protected byte[] objectKey(int objectNumber, int generation, boolean aes) throws PDFException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			md5.update(fileKey);
			md5.update((byte) objectNumber);
			md5.update((byte) (objectNumber >> 8));
			md5.update((byte) (objectNumber >> 16));
			md5.update((byte) generation);
			md5.update((byte) (generation >> 8));
			if (aes) {
				md5.update(new byte[] { 0x73, 0x41, 0x6c, 0x54 });
			}
			byte[] hash = md5.digest();
			int n = Math.min(fileKey.length + 5, 16);
			byte[] key = new byte[n];
			System.arraycopy(hash, 0, key, 0, n);
			return key;
		} catch (NoSuchAlgorithmException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}
}
