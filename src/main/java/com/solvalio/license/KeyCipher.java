/*
 * STAND-IN: this is not the licence key cipher. The key scheme's cipher is deliberately not
 * reconstructed here; this class only keeps LicenseValidator compiling. Every call to decrypt
 * throws, so every key check that needs the cipher fails and the library stays in its keyless
 * demo behaviour.
 */
package com.solvalio.license;

/**
 * Stand-in for the cipher of the licence key scheme: it refuses to decrypt, so no key is ever
 * accepted.
 */
final class KeyCipher {

	/**
	 * @param key
	 *            array holding the key
	 * @param offset
	 *            start of the key in the array
	 * @param length
	 *            length of the key in bytes
	 */
	KeyCipher(byte[] key, int offset, int length) {
	}

	/**
	 * Always throws: keys cannot be decoded by this build.
	 * 
	 * @throws SecurityException
	 *             always
	 */
	void decrypt(byte[] in, byte[] out) {
		throw new SecurityException("Licence keys are not supported by this build"); //$NON-NLS-1$
	}
}
