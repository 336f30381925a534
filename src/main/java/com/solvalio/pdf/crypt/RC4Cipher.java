package com.solvalio.pdf.crypt;

import com.solvalio.pdf.PDFException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 encryption of strings and streams (crypt filter V2, security handler versions 1 and 2),
 * done by the Java cryptography extension.
 */
public class RC4Cipher extends ContentCipher {

	/**
	 * @param keyBits
	 *            length of the file key in bits, 40 to 128
	 * @param key
	 *            the file key
	 */
	public RC4Cipher(int keyBits, byte[] key) {
		super(keyBits, key);
	}

	public byte[] encrypt(byte[] data, int objectNumber, int generation) throws PDFException {
		return crypt(data, objectNumber, generation);
	}

	public byte[] decrypt(byte[] data, int objectNumber, int generation) throws PDFException {
		return crypt(data, objectNumber, generation);
	}

	private byte[] crypt(byte[] data, int objectNumber, int generation) throws PDFException {
		if (data == null || data.length == 0) {
			return data;
		}
		try {
			Cipher rc4 = Cipher.getInstance("ARCFOUR"); //$NON-NLS-1$
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(objectKey(objectNumber, generation, false), "ARCFOUR")); //$NON-NLS-1$
			return rc4.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}
}
