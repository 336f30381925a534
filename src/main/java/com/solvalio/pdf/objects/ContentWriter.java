package com.solvalio.pdf.objects;

import com.solvalio.font.layout.Font2;
import com.solvalio.pdf.PDFException;

import java.awt.geom.AffineTransform;

/**
 * A content stream being written: operators are appended in PDF syntax, and the writer can be
 * stored as the stream of a page or form.
 */
public class ContentWriter extends PdfStream {

	public ContentWriter() {
	}

	/**
	 * @return the content written so far
	 */
	public byte[] toByteArray() {
		return getRawBytes();
	}

	/**
	 * Writes "operand operator".
	 */
	public void writeOperator(String operator, PdfName operand) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes "operand operator".
	 */
	public void writeOperator(String operator, double operand) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes "operand operator".
	 */
	public void writeOperator(String operator, float operand) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes "operand operator".
	 */
	public void writeOperator(String operator, int operand) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes the operands followed by the operator.
	 */
	public void writeOperator(String operator, float[] operands) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes an operator without operands.
	 */
	public void writeOperatorOnly(String operator) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes the elements of the array, separated by spaces.
	 * 
	 * @throws PDFException
	 *             if an element cannot be read
	 */
	public void writeOperands(OperandArray operands) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes the six numbers of the matrix.
	 */
	public void writeMatrix(AffineTransform matrix) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes "/name size Tf" for the font.
	 */
	public void writeFont(Font2 font, String name) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes a save-state operator (q).
	 */
	public void writeSaveState() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	PdfDictionary newInstance() {
		return new PdfStream();
	}
}
