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
		byte[] b = name.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		if (!new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).equals(name)) {
			b = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		StringBuffer sb = new StringBuffer(b.length + 1).append('/');
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			if (c < 0x21 || c > 0x7e || "()<>[]{}/%#".indexOf(c) >= 0) { //$NON-NLS-1$
				sb.append('#').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
			} else {
				sb.append((char) c);
			}
		}
		out.writeString(sb.toString());
	}

	public void writeObject(PdfOutputStream out, com.solvalio.pdf.crypt.StandardSecurityHandler securityHandler,
			int objectIndex, int generation) throws IOException {
		writeName(out, name != null ? name : ""); //$NON-NLS-1$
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
