package com.solvalio.pdf.objects;

/**
 * The array class of the object model: arrays read from a document and operand lists are
 * OperandArrays, and every OperandArray is a {@link PdfArray}.
 */
public class OperandArray extends PdfArray {

	public OperandArray() {
	}

	PdfArray newInstance() {
		return new OperandArray();
	}
}
