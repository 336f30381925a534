package com.solvalio.signing;

import com.solvalio.pdf.SigningInformation;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * The detached PKCS#7 signature (adbe.pkcs7.detached) of the byte ranges of a signed document:
 * the ranges are hashed as they are fed in, and the hash is signed with the signer's key.
 */
public class SignatureDigest {
	private SigningInformation signingInfo;
	private String provider;
	private String hashAlgorithm;
	private boolean hasRSAdata;
	private MessageDigest messageDigest;

	/**
	 * @param signingInfo
	 *            the signer's key and certificates
	 * @param provider
	 *            name of the security provider to use, or null for the default
	 * @param hashAlgorithm
	 *            the hash algorithm, for example "SHA1"
	 * @param hasRSAdata
	 *            true to include the RSA data of the content in the signature
	 * @throws GeneralSecurityException
	 *             when the hash algorithm or provider is not available
	 */
	public SignatureDigest(SigningInformation signingInfo, String provider, String hashAlgorithm, boolean hasRSAdata)
			throws GeneralSecurityException {
		this.signingInfo = signingInfo;
		this.provider = provider;
		this.hashAlgorithm = hashAlgorithm;
		this.hasRSAdata = hasRSAdata;
		this.messageDigest = provider == null ? MessageDigest.getInstance(hashAlgorithm)
				: MessageDigest.getInstance(hashAlgorithm, provider);
	}

	/**
	 * Hashes more of the signed content.
	 */
	public void update(byte[] data, int offset, int length) {
		messageDigest.update(data, offset, length);
	}

	/**
	 * @return the DER encoded PKCS#7 signature of the content hashed so far
	 */
	public byte[] getDigest() throws GeneralSecurityException {
		throw new UnsupportedOperationException("PENDING Preflight and signing");
	}
}
