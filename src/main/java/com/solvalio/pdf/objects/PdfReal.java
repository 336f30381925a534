package com.solvalio.pdf.objects;

/**
 * A PDF real number.
 */
public class PdfReal extends PdfNumber {

	public PdfReal(double value) {
		super(value);
	}
}
