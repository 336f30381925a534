package com.solvalio.pdf.form;

/**
 * A check box widget: it shows its field checked or not and can go back to the field default.
 */
public interface CheckBox {
	/**
	 * @return the value the field takes when this box is checked
	 */
	public String getExportValue();

	/**
	 * Shows the default value of the field again.
	 */
	public void reset();
}
