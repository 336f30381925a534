package com.solvalio.pdf.crypt;

/**
 * The Identity crypt filter: data is left as it is.
 */
public class IdentityCipher extends ContentCipher {

	public IdentityCipher() {
		super(0, null);
	}

	public byte[] encrypt(byte[] data, int objectNumber, int generation) {
		return data;
	}

	public byte[] decrypt(byte[] data, int objectNumber, int generation) {
		return data;
	}
}
