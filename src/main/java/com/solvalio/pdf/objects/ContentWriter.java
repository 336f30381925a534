package com.solvalio.pdf.objects;

import com.solvalio.font.layout.Font2;
import com.solvalio.pdf.PDFException;

import java.awt.geom.AffineTransform;

/**
 * A content stream being written: operators are appended in PDF syntax, and the writer can be
 * stored as the stream of a page or form.
 */
public class ContentWriter extends PdfStream {
	private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();

	public ContentWriter() {
	}

	/**
	 * @return the content written so far
	 */
	public byte[] toByteArray() {
		return getRawBytes();
	}

	public byte[] getRawBytes() {
		if (pending.size() > 0) {
			byte[] joined = new byte[data.length + pending.size()];
			System.arraycopy(data, 0, joined, 0, data.length);
			System.arraycopy(pending.toByteArray(), 0, joined, data.length, pending.size());
			pending.reset();
			setData(joined);
		}
		return data;
	}

	/**
	 * Appends bytes to the content.
	 */
	public void append(byte[] bytes) {
		pending.write(bytes, 0, bytes.length);
	}

	/**
	 * Appends a line of content.
	 */
	void write(String line) {
		append((line + "\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
	}

	/**
	 * @return the name in PDF syntax
	 */
	static String name(PdfName name) {
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		try {
			PdfName.writeName(new com.solvalio.pdf.util.PdfOutputStream(buf), name.getName());
		} catch (java.io.IOException e) {
			// not thrown by a byte array
		}
		return new String(buf.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return the number in PDF syntax, with at most five decimals
	 */
	public static String number(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "0"; //$NON-NLS-1$
		}
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		String s = new java.math.BigDecimal(value).setScale(5, java.math.RoundingMode.HALF_UP).stripTrailingZeros()
				.toPlainString();
		return "-0".equals(s) ? "0" : s; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes "operand operator".
	 */
	public void writeOperator(String operator, PdfName operand) {
		write(name(operand) + " " + operator);
	}

	/**
	 * Writes "operand operator".
	 */
	public void writeOperator(String operator, double operand) {
		write(number(operand) + " " + operator);
	}

	/**
	 * Writes "operand operator".
	 */
	public void writeOperator(String operator, float operand) {
		write(number(operand) + " " + operator);
	}

	/**
	 * Writes "operand operator".
	 */
	public void writeOperator(String operator, int operand) {
		write(operand + " " + operator);
	}

	/**
	 * Writes the operands followed by the operator.
	 */
	public void writeOperator(String operator, float[] operands) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; operands != null && i < operands.length; i++) {
			sb.append(number(operands[i])).append(' ');
		}
		write(sb.append(operator).toString());
	}

	/**
	 * Write an operator with operands of any kind (numbers, names, strings, arrays,
	 * dictionaries)
	 * 
	 * @param operator
	 *            the operator
	 * @param operands
	 *            the operands
	 */
	public void writeOperator(String operator, PdfObject[] operands) {
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		com.solvalio.pdf.util.PdfOutputStream out = new com.solvalio.pdf.util.PdfOutputStream(buf);
		try {
			for (int i = 0; operands != null && i < operands.length; i++) {
				writeValue(out, operands[i] != null ? operands[i] : new PdfNull(), null, 0, 0);
				out.write(' ');
			}
			out.writeString(operator + "\n"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		append(buf.toByteArray());
	}

	/**
	 * Write an inline image: BI, the image dictionary, ID, the data and EI
	 * 
	 * @param image
	 *            the image dictionary and its (filtered) data
	 */
	public void writeInlineImage(PdfStream image) {
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		com.solvalio.pdf.util.PdfOutputStream out = new com.solvalio.pdf.util.PdfOutputStream(buf);
		try {
			out.writeString("BI\n"); //$NON-NLS-1$
			image.writeEntries(out, null, 0, 0, new String[] { "Length" }); //$NON-NLS-1$
			out.writeString("\nID "); //$NON-NLS-1$
			out.write(image.getRawBytes());
			out.writeString("\nEI\n"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		append(buf.toByteArray());
	}

	/**
	 * Writes an operator without operands.
	 */
	public void writeOperatorOnly(String operator) {
		write(operator);
	}

	/**
	 * Writes the elements of the array, separated by spaces, as the operand of a TJ operator (its
	 * one caller, ShowTextArrayOperator).
	 * 
	 * @throws PDFException
	 *             if an element cannot be read
	 */
	public void writeOperands(OperandArray operands) throws PDFException {
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		com.solvalio.pdf.util.PdfOutputStream out = new com.solvalio.pdf.util.PdfOutputStream(buf);
		try {
			out.write('[');
			for (int i = 0; i < operands.size(); i++) {
				if (i > 0) {
					out.write(' ');
				}
				writeValue(out, operands.getRaw(i), null, 0, 0);
			}
			out.write("] TJ\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		} catch (java.io.IOException e) {
			throw new PDFException(e.getMessage(), e);
		}
		append(buf.toByteArray());
	}

	/**
	 * Writes the six numbers of the matrix as a text matrix (Tm, its one caller is
	 * SetTextMatrixOperator).
	 */
	public void writeMatrix(AffineTransform matrix) {
		write(number(matrix.getScaleX()) + " " + number(matrix.getShearY()) + " " + number(matrix.getShearX()) + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ number(matrix.getScaleY()) + " " + number(matrix.getTranslateX()) + " " + number(matrix.getTranslateY()) //$NON-NLS-1$ //$NON-NLS-2$
				+ " Tm"); //$NON-NLS-1$
	}

	/**
	 * Writes "/name size Tf" for the font.
	 */
	public void writeFont(Font2 font, String name) {
		write(name(new PdfName(name)) + " " + number(font.getSize()) + " Tf"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes a save-state operator (q).
	 */
	public void writeSaveState() {
		write("q"); //$NON-NLS-1$
	}

	PdfDictionary newInstance() {
		return new PdfStream();
	}
}
