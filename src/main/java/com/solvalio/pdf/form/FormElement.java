package com.solvalio.pdf.form;

/**
 * An element of an interactive form: it has a field type (FT entry) and field flags (Ff entry).
 */
public interface FormElement {
	/**
	 * @return the field type: Btn, Tx, Ch or Sig
	 */
	public String getFieldType();

	public int getFlags();

	public void setFlags(int flags);
}
