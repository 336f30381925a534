package com.solvalio.pdf.objects;

/**
 * A PDF number, integer or real.
 */
public class PdfNumber extends PdfObject {
	private final double value;
	private final boolean integer;

	public PdfNumber(int value) {
		this.value = value;
		this.integer = true;
	}

	public PdfNumber(double value) {
		this.value = value;
		this.integer = false;
	}

	public double getDouble() {
		return value;
	}

	public int intValue() {
		return (int) value;
	}

	public float floatValue() {
		return (float) value;
	}

	/**
	 * @return true when the number was created as an integer
	 */
	public boolean isInteger() {
		return integer;
	}

	public boolean equals(Object o) {
		return o instanceof PdfNumber && ((PdfNumber) o).value == value;
	}

	public int hashCode() {
		long bits = Double.doubleToLongBits(value);
		return (int) (bits ^ (bits >>> 32));
	}

	/**
	 * @return the number in PDF syntax: integers without a decimal point, reals with at most six
	 *         decimals and no exponent
	 */
	public String toString() {
		if (integer || (value == Math.rint(value) && Math.abs(value) < 1e15)) {
			return Long.toString((long) value);
		}
		String s = new java.math.BigDecimal(value).setScale(6, java.math.RoundingMode.HALF_UP).stripTrailingZeros()
				.toPlainString();
		return s;
	}
}
