package com.solvalio.pdf;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * What is needed to sign a document: the signer's private key and certificate chain, the
 * reason, location and contact information written to the signature dictionary, custom entries
 * for that dictionary and the appearance of the signature field.
 */
public class SigningInformation {
	private PrivateKey privateKey;
	private Certificate[] certificateChain;
	private String reason;
	private String location;
	private String contactInformation;
	private Map customProperties;
	private SignatureAppearance signatureAppearance;

	/**
	 * @param privateKey
	 *            the signer's private key
	 * @param certificateChain
	 *            the signer's certificate chain, the signer's certificate first
	 * @param reason
	 *            reason for signing, or null
	 * @param location
	 *            location of signing, or null
	 * @param contactInformation
	 *            contact information of the signer, or null
	 */
	public SigningInformation(PrivateKey privateKey, Certificate[] certificateChain, String reason, String location,
			String contactInformation) {
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
		this.reason = reason;
		this.location = location;
		this.contactInformation = contactInformation;
		this.signatureAppearance = new SignatureAppearance();
	}

	/**
	 * Takes the private key and certificate chain of an alias in a loaded key store.
	 * 
	 * @param keyStore
	 *            the loaded key store
	 * @param alias
	 *            the alias of the signer's key
	 * @param keyPassword
	 *            the password of the key
	 * @param reason
	 *            reason for signing, or null
	 * @param location
	 *            location of signing, or null
	 * @param contactInformation
	 *            contact information of the signer, or null
	 */
	public SigningInformation(KeyStore keyStore, String alias, String keyPassword, String reason, String location,
			String contactInformation) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		this((PrivateKey) keyStore.getKey(alias, keyPassword == null ? null : keyPassword.toCharArray()),
				keyStore.getCertificateChain(alias), reason, location, contactInformation);
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	/**
	 * @return the signer's certificate, the first of the chain, or null
	 */
	public Certificate getSignerCertificate() {
		if (certificateChain == null || certificateChain.length == 0) {
			return null;
		}
		return certificateChain[0];
	}

	public String getReason() {
		return reason;
	}

	public String getLocation() {
		return location;
	}

	public String getContactInformation() {
		return contactInformation;
	}

	/**
	 * @return extra entries for the signature dictionary, keyed by name with string values, or
	 *         null
	 */
	public Map getCustomProperties() {
		return customProperties;
	}

	public SignatureAppearance getSignatureAppearance() {
		return signatureAppearance;
	}
}
