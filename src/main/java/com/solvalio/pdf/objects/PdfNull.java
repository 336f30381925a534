/*
 * All instances are equal and hash alike, and the inherited writeObject writes each as null.
 */
package com.solvalio.pdf.objects;

/**
 * The PDF null object.
 */
public class PdfNull extends PdfObject {

	public PdfNull() {
	}

	public boolean equals(Object o) {
		return o instanceof PdfNull;
	}

	public int hashCode() {
		return 0;
	}

	public String toString() {
		return "null"; //$NON-NLS-1$
	}
}
