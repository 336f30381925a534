package com.solvalio.font.layout.encoding;

import java.util.Hashtable;

/**
 * The result of mapping a string of a content stream through a CharMapper. It holds, index by
 * index, the character codes of the string (CIDs for composite fonts), the characters handed to
 * the glyph layout, and the Unicode text. The Unicode text may be longer than the codes when a
 * code stands for several characters (a ligature).
 * <p>
 * Every accessor takes a reverse flag: true returns the characters in reverse order, as needed
 * for right-to-left runs; false returns them in content order.
 */
public class CharCodes {
	private char[] codes;
	private char[] layoutChars;
	private char[] unicode;
	private Hashtable properties = new Hashtable();
	private String[] parts;

	/**
	 * @param codes
	 *            character codes, one per glyph
	 * @param layoutChars
	 *            characters for the glyph layout, one per glyph
	 * @param unicode
	 *            Unicode text
	 * @param mode
	 *            writing mode, 0 horizontal and 1 vertical
	 */
	public CharCodes(char[] codes, char[] layoutChars, char[] unicode, int mode) {
		this.codes = codes;
		this.layoutChars = layoutChars;
		this.unicode = unicode;
		properties.put("mode", Integer.valueOf(mode));
	}

	private static char[] order(char[] chars, boolean reverse) {
		if (!reverse)
			return chars;
		char[] out = new char[chars.length];
		for (int i = 0; i < chars.length; i++)
			out[i] = chars[chars.length - 1 - i];
		return out;
	}

	/**
	 * Character codes, one per glyph; used to look up widths.
	 */
	public char[] getCodeChars(boolean reverse) {
		return order(codes, reverse);
	}

	/**
	 * Same as getCodeChars.
	 */
	public char[] getCharCodes(boolean reverse) {
		return getCodeChars(reverse);
	}

	/**
	 * Characters handed to the glyph layout, one per glyph.
	 */
	public char[] getLayoutChars(boolean reverse) {
		return order(layoutChars, reverse);
	}

	/**
	 * Same as getLayoutChars.
	 */
	public char[] getGlyphCodes(boolean reverse) {
		return getLayoutChars(reverse);
	}

	/**
	 * Unicode text of the codes.
	 */
	public char[] getUnicode(boolean reverse) {
		return order(unicode, reverse);
	}

	/**
	 * Same as getUnicode.
	 */
	public char[] getText(boolean reverse) {
		return getUnicode(reverse);
	}

	/**
	 * Unicode text of each code, in content order: a code may stand for several characters or
	 * none. Without a per-code split each Unicode character stands for one code.
	 */
	public String[] getUnicodeParts() {
		if (parts != null)
			return parts;
		String[] split = new String[unicode.length];
		for (int i = 0; i < unicode.length; i++)
			split[i] = String.valueOf(unicode[i]);
		return split;
	}

	CharCodes setUnicodeParts(String[] parts) {
		this.parts = parts;
		return this;
	}

	/**
	 * Layout properties of the text; the key "mode" holds the writing mode (Integer).
	 */
	public Hashtable getProperties() {
		return properties;
	}
}
