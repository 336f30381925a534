package com.solvalio.pdf.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 with a given key, as used by the standard security handler to make and check the owner
 * and user entries; done by the Java cryptography extension. Successive calls continue the key
 * stream.
 */
public class KeyedTransform {
	private final Cipher rc4;

	/**
	 * @param key
	 *            array holding the key
	 * @param offset
	 *            start of the key in the array
	 * @param length
	 *            length of the key in bytes
	 */
	public KeyedTransform(byte[] key, int offset, int length) {
		try {
			rc4 = Cipher.getInstance("ARCFOUR"); //$NON-NLS-1$
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, offset, length, "ARCFOUR")); //$NON-NLS-1$
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Transforms the bytes of the input into the output, as many as the shorter of the two
	 * holds. The two arrays may be the same.
	 */
	public void process(byte[] in, byte[] out) {
		int n = Math.min(in.length, out.length);
		byte[] result = rc4.update(in, 0, n);
		if (result != null) {
			System.arraycopy(result, 0, out, 0, Math.min(n, result.length));
		}
	}
}
