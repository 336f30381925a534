package com.solvalio.pdf.crypt;

import com.solvalio.pdf.PDFException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of strings and streams in CBC mode with PKCS#5 padding, the 16-byte
 * initialisation vector written before the data (crypt filters AESV2 and AESV3), done by the
 * Java cryptography extension.
 */
public class AESCipher extends ContentCipher {
	private static final SecureRandom random = new SecureRandom();

	private final boolean aes256;

	/**
	 * @param keyBits
	 *            length of the file key in bits, 128 or 256
	 * @param key
	 *            the file key
	 * @param aes256
	 *            true for AESV3, where the file key is used for every object
	 */
	public AESCipher(int keyBits, byte[] key, boolean aes256) {
		super(keyBits, key);
		this.aes256 = aes256;
	}

	private SecretKeySpec keyFor(int objectNumber, int generation) throws PDFException {
		return new SecretKeySpec(aes256 ? fileKey : objectKey(objectNumber, generation, true), "AES"); //$NON-NLS-1$
	}

	public byte[] encrypt(byte[] data, int objectNumber, int generation) throws PDFException {
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
			aes.init(Cipher.ENCRYPT_MODE, keyFor(objectNumber, generation), new IvParameterSpec(iv));
			byte[] enc = aes.doFinal(data != null ? data : new byte[0]);
			byte[] out = new byte[16 + enc.length];
			System.arraycopy(iv, 0, out, 0, 16);
			System.arraycopy(enc, 0, out, 16, enc.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}

	/**
	 * Decrypts data that starts with its initialisation vector. Data shorter than one block
	 * gives no bytes; data whose padding is wrong is returned without the padding removed.
	 */
	public byte[] decrypt(byte[] data, int objectNumber, int generation) throws PDFException {
		if (data == null || data.length < 16) {
			return new byte[0];
		}
		int len = (data.length - 16) / 16 * 16;
		if (len == 0) {
			return new byte[0];
		}
		try {
			IvParameterSpec iv = new IvParameterSpec(data, 0, 16);
			SecretKeySpec key = keyFor(objectNumber, generation);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
			aes.init(Cipher.DECRYPT_MODE, key, iv);
			try {
				return aes.doFinal(data, 16, len);
			} catch (BadPaddingException e) {
				Cipher raw = Cipher.getInstance("AES/CBC/NoPadding"); //$NON-NLS-1$
				raw.init(Cipher.DECRYPT_MODE, key, iv);
				return raw.doFinal(data, 16, len);
			}
		} catch (GeneralSecurityException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}
}
