package com.solvalio.pdf.form;

/**
 * A signature field.
 */
public interface SignatureField {
	/**
	 * @return true if the field holds a signature (its V entry is a signature dictionary)
	 */
	public boolean isSigned();
}
