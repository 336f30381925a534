package com.solvalio.font.layout.encoding;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

/**
 * A single-byte font encoding: for each code 0-255 the character it stands for and the name of
 * its glyph. The named encodings of the PDF specification are built from the tables served by
 * fontbox (StandardEncoding, MacRomanEncoding) and from the Windows code page 1252
 * (WinAnsiEncoding). The encodings of the symbolic fonts (Symbol, ZapfDingbats, Wingdings,
 * WindowsSymbol) are font specific: each code stands for itself and the font program picks the
 * glyph.
 * <p>
 * byName returns a new copy on every call; clone an encoding before changing a shared one.
 */
public class Encoding implements Cloneable {
	/**
	 * Character for a code when none is assigned.
	 */
	public static final char UNDEFINED = '\uFFFF';

	private String name;
	private char[] chars = new char[256];
	private String[] glyphNames = new String[256];
	private boolean fontSpecific;

	/**
	 * Create an empty encoding with the given name.
	 */
	public Encoding(String name) {
		this.name = name;
		for (int i = 0; i < chars.length; i++)
			chars[i] = UNDEFINED;
	}

	/**
	 * Look up a named encoding.
	 * 
	 * @param name
	 *            StandardEncoding, WinAnsiEncoding, MacRomanEncoding, Symbol, ZapfDingbats,
	 *            Wingdings or WindowsSymbol
	 * @return a new copy of the encoding, or null if the name is not known
	 */
	public static Encoding byName(String name) {
		if (name == null)
			return null;
		if ("StandardEncoding".equals(name))
			return fromFontbox(name, org.apache.fontbox.encoding.StandardEncoding.INSTANCE);
		if ("MacRomanEncoding".equals(name))
			return fromFontbox(name, org.apache.fontbox.encoding.MacRomanEncoding.INSTANCE);
		if ("WinAnsiEncoding".equals(name))
			return fromCharset(name, Charset.forName("windows-1252"));
		if ("Symbol".equals(name) || "ZapfDingbats".equals(name) || "Wingdings".equals(name)
				|| "WindowsSymbol".equals(name))
			return fontSpecific(name);
		return null;
	}

	private static Encoding fromFontbox(String name, org.apache.fontbox.encoding.Encoding source) {
		Encoding enc = new Encoding(name);
		Map map = source.getCodeToNameMap();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			int code = ((Integer) entry.getKey()).intValue();
			String glyph = (String) entry.getValue();
			Integer unicode = GlyphNames.codeOf(glyph);
			if (code >= 0 && code < 256 && unicode != null)
				enc.setGlyph(code, (char) unicode.intValue(), glyph);
		}
		return enc;
	}

	private static Encoding fromCharset(String name, Charset charset) {
		Encoding enc = new Encoding(name);
		for (int code = 32; code < 256; code++) {
			char c = new String(new byte[] { (byte) code }, charset).charAt(0);
			// codes the code page leaves unassigned stay undefined
			if (c == '\uFFFD' || Character.isISOControl(c))
				continue;
			enc.setGlyph(code, c, GlyphNames.nameOf(c));
		}
		return enc;
	}

	private static Encoding fontSpecific(String name) {
		Encoding enc = new Encoding(name);
		enc.fontSpecific = true;
		for (int code = 0; code < 256; code++)
			enc.chars[code] = (char) code;
		return enc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * True for the encodings of symbolic fonts, whose codes are not characters.
	 */
	public boolean isFontSpecific() {
		return fontSpecific;
	}

	/**
	 * Assign a character and glyph name to a code. Codes outside 0-255 are ignored.
	 */
	public void setGlyph(int code, char c, String glyphName) {
		if (code < 0 || code >= chars.length)
			return;
		chars[code] = c;
		glyphNames[code] = glyphName;
	}

	/**
	 * Character for a code, or UNDEFINED.
	 */
	public char getChar(int code) {
		if (code < 0 || code >= chars.length)
			return UNDEFINED;
		return chars[code];
	}

	/**
	 * Glyph name for a code, or null.
	 */
	public String getGlyphName(int code) {
		if (code < 0 || code >= glyphNames.length)
			return null;
		return glyphNames[code];
	}

	/**
	 * Code for a character, the lowest one if several codes carry it.
	 * 
	 * @return the code, or -1 if the encoding has none
	 */
	public int getCode(char c) {
		if (c == UNDEFINED)
			return -1;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == c)
				return i;
		}
		return -1;
	}

	/**
	 * Copy of the encoding that can be changed without affecting this one.
	 */
	public Object clone() {
		try {
			Encoding copy = (Encoding) super.clone();
			copy.chars = chars.clone();
			copy.glyphNames = glyphNames.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
