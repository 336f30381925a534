package com.solvalio.pdf.objects;

import com.solvalio.pdf.util.PdfOutputStream;

import java.io.IOException;

/**
 * A PDF name, held without its leading slash. Name tests ignore case.
 */
public class PdfName extends PdfObject {
	private final String name;

	public PdfName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getStringValue() {
		return name;
	}

	public boolean equalsName(String name) {
		return this.name != null && this.name.equalsIgnoreCase(name);
	}

	/**
	 * Writes a name in PDF syntax, with the leading slash and characters outside the regular
	 * set escaped as #xx.
	 */
	public static void writeName(PdfOutputStream out, String name) throws IOException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public boolean equals(Object o) {
		return o instanceof PdfName && java.util.Objects.equals(((PdfName) o).name, name);
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public String toString() {
		return "/" + name; //$NON-NLS-1$
	}
}
