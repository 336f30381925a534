/*
 * Holds one boolean that never changes, compared by value and printed as the PDF keyword.
 */
package com.solvalio.pdf.objects;

/**
 * A PDF boolean, true or false.
 */
public class PdfBoolean extends PdfObject {
	private final boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	public boolean equals(Object o) {
		return o instanceof PdfBoolean && ((PdfBoolean) o).value == value;
	}

	public int hashCode() {
		// Any two equal booleans get the same code, as equals requires.
		return value ? 1 : 2;
	}

	public String toString() {
		return value ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
