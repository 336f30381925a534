package com.solvalio.pdf.objects;

import java.nio.charset.StandardCharsets;

/**
 * A PDF string. The bytes are kept as they are; text is read from them as UTF-16BE when they
 * start with the byte order mark FE FF, as UTF-8 when they start with EF BB BF, and otherwise
 * in PDFDocEncoding.
 */
public class PdfString extends PdfObject {
	/** Written as a literal string in parentheses. */
	public static final int LITERAL = 0;
	/** Written as a hexadecimal string in angle brackets. */
	public static final int HEX = 1;

	/**
	 * Unicode values of the PDFDocEncoding codes 0x18-0x1F.
	 */
	private static final char[] DOC_18_1F = { '\u02d8', '\u02c7', '\u02c6', '\u02d9', '\u02dd', '\u02db', '\u02da', '\u02dc' };

	/**
	 * Unicode values of the PDFDocEncoding codes 0x80-0xA0 (0x9F is undefined).
	 */
	private static final char[] DOC_80_A0 = { '\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192',
			'\u2044', '\u2039', '\u203a', '\u2212', '\u2030', '\u201e', '\u201c', '\u201d', '\u2018', '\u2019', '\u201a',
			'\u2122', '\ufb01', '\ufb02', '\u0141', '\u0152', '\u0160', '\u0178', '\u017d', '\u0131', '\u0142', '\u0153',
			'\u0161', '\u017e', '\ufffd', '\u20ac' };

	private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray(); //$NON-NLS-1$
	private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private byte[] bytes;
	private int format;

	/**
	 * A string holding the given text, in PDFDocEncoding when every character has a code there
	 * and in UTF-16BE with a byte order mark otherwise.
	 */
	public PdfString(String text) {
		this(textToBytes(text), LITERAL);
	}

	/**
	 * @param bytes
	 *            the bytes of the string
	 * @param format
	 *            {@link #LITERAL} or {@link #HEX}
	 */
	public PdfString(byte[] bytes, int format) {
		this.bytes = bytes != null ? bytes : new byte[0];
		this.format = format;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * @return one char per byte, the character codes used to show text
	 */
	public char[] getChars() {
		return toChars(bytes);
	}

	/**
	 * @return the text of the string
	 */
	public String getString() {
		return bytesToText(bytes);
	}

	/**
	 * Same as {@link #getString()}.
	 */
	public String getText() {
		return getString();
	}

	public String getValue() {
		return getString();
	}

	public String getStringValue() {
		return getString();
	}

	public int getFormat() {
		return format;
	}

	/**
	 * @param format
	 *            {@link #LITERAL} or {@link #HEX}
	 */
	public void setFormat(int format) {
		this.format = format;
	}

	public PdfObject copy() {
		return new PdfString(bytes.clone(), format);
	}

	public boolean equals(Object o) {
		return o instanceof PdfString && java.util.Arrays.equals(((PdfString) o).bytes, bytes);
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(bytes);
	}

	public String toString() {
		return getString();
	}

	/**
	 * Encodes the bytes of a string in PDF syntax, as a literal or hexadecimal string.
	 * 
	 * @param data
	 *            the bytes of the string
	 * @param literal
	 *            true for a literal string in parentheses, false for a hexadecimal one
	 * @param raw
	 *            true when the bytes are character codes to write unchanged
	 * @return the encoded string with its delimiters
	 */
	public static byte[] encode(byte[] data, boolean literal, boolean raw) {
		if (!literal) {
			return toHexString(data, true, false).getBytes(StandardCharsets.ISO_8859_1);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length + 8);
		out.write('(');
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xff;
			if (c == '(' || c == ')' || c == '\\') {
				out.write('\\');
				out.write(c);
			} else if (c == '\r') {
				out.write('\\');
				out.write('r');
			} else if (!raw && (c < 0x20 || c > 0x7e)) {
				out.write('\\');
				out.write('0' + (c >> 6));
				out.write('0' + ((c >> 3) & 7));
				out.write('0' + (c & 7));
			} else {
				out.write(c);
			}
		}
		out.write(')');
		return out.toByteArray();
	}

	/**
	 * Writes the string, as a hexadecimal string when it is encrypted.
	 */
	public void writeObject(com.solvalio.pdf.util.PdfOutputStream out,
			com.solvalio.pdf.crypt.StandardSecurityHandler securityHandler, int objectIndex, int generation)
			throws java.io.IOException, com.solvalio.pdf.PDFException {
		if (securityHandler != null) {
			out.write(encode(securityHandler.getStringCipher().encrypt(bytes, objectIndex, generation), false, false));
		} else {
			out.write(encode(bytes, format != HEX, false));
		}
	}

	/**
	 * Converts text into the characters of a PDF text string: the text itself when every
	 * character has a PDFDocEncoding code, otherwise the UTF-16BE bytes, with a byte order mark,
	 * one char per byte.
	 */
	public static String encode(String text) {
		return new String(toChars(textToBytes(text)));
	}

	/**
	 * @return the low byte of each char
	 */
	public static byte[] toBytes(String text) {
		if (text == null) {
			return new byte[0];
		}
		byte[] b = new byte[text.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) text.charAt(i);
		}
		return b;
	}

	/**
	 * @return one char per byte, 0-255
	 */
	public static char[] toChars(byte[] data) {
		if (data == null) {
			return new char[0];
		}
		char[] c = new char[data.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) (data[i] & 0xff);
		}
		return c;
	}

	/**
	 * @param data
	 *            the bytes
	 * @param brackets
	 *            true to enclose the digits in angle brackets
	 * @param upperCase
	 *            true for the digits A-F, false for a-f
	 * @return two hexadecimal digits per byte
	 */
	public static String toHexString(byte[] data, boolean brackets, boolean upperCase) {
		char[] digits = upperCase ? HEX_UPPER : HEX_LOWER;
		StringBuffer sb = new StringBuffer(data.length * 2 + 2);
		if (brackets) {
			sb.append('<');
		}
		for (int i = 0; i < data.length; i++) {
			sb.append(digits[(data[i] >> 4) & 0x0f]);
			sb.append(digits[data[i] & 0x0f]);
		}
		if (brackets) {
			sb.append('>');
		}
		return sb.toString();
	}

	static String bytesToText(byte[] b) {
		if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
			return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
		}
		if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
			return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
		}
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++) {
			c[i] = docToUnicode(b[i] & 0xff);
		}
		return new String(c);
	}

	static byte[] textToBytes(String text) {
		if (text == null) {
			return new byte[0];
		}
		byte[] b = new byte[text.length()];
		for (int i = 0; i < b.length; i++) {
			int code = unicodeToDoc(text.charAt(i));
			if (code < 0) {
				byte[] utf = text.getBytes(StandardCharsets.UTF_16BE);
				byte[] withBom = new byte[utf.length + 2];
				withBom[0] = (byte) 0xfe;
				withBom[1] = (byte) 0xff;
				System.arraycopy(utf, 0, withBom, 2, utf.length);
				return withBom;
			}
			b[i] = (byte) code;
		}
		return b;
	}

	private static char docToUnicode(int code) {
		if (code >= 0x18 && code <= 0x1f) {
			return DOC_18_1F[code - 0x18];
		}
		if (code >= 0x80 && code <= 0xa0) {
			return DOC_80_A0[code - 0x80];
		}
		return (char) code;
	}

	private static int unicodeToDoc(char c) {
		if ((c < 0x18 || (c > 0x1f && c < 0x7f)) || (c > 0xa0 && c <= 0xff && c != 0xad)) {
			return c;
		}
		for (int i = 0; i < DOC_18_1F.length; i++) {
			if (DOC_18_1F[i] == c) {
				return 0x18 + i;
			}
		}
		for (int i = 0; i < DOC_80_A0.length; i++) {
			if (DOC_80_A0[i] == c && c != '\ufffd') {
				return 0x80 + i;
			}
		}
		return -1;
	}
}
