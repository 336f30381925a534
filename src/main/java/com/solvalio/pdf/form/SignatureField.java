package com.solvalio.pdf.form;

/**
 * A signature field.
 */
public interface SignatureField {
	/**
	 * @return true if the field holds a signature (its V entry is a signature dictionary)
	 */
	public boolean isSigned();

	/**
	 * @return the date, reason, location and contact information of the signature, or null if
	 *         the field is not signed
	 */
	public com.solvalio.signing.SignatureInfo getSignatureInfo();

	/**
	 * @return the name of the signer, or null
	 */
	public String getSignerName();
}
