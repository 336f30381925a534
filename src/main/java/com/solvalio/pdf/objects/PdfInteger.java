package com.solvalio.pdf.objects;

/**
 * A PDF integer.
 */
public class PdfInteger extends PdfNumber {

	public PdfInteger(int value) {
		super(value);
	}
}
