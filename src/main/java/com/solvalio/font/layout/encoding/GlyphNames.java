package com.solvalio.font.layout.encoding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Glyph names and the Unicode values they stand for. The Latin names come from the named
 * encodings served by fontbox (StandardEncoding and MacRomanEncoding, whose codes are decoded
 * through the Mac Roman character set), completed with the Latin names of the WinAnsi character
 * set that neither holds, and with the Adobe glyph lists when they are on the class path (the
 * pdfbox jar carries them as resources). Names of the form uniXXXX and uXXXX[XX] are read
 * directly; a suffix after a period (a.sc) is ignored. Names that are not known give null, and the
 * font program is asked instead.
 */
public class GlyphNames {
	/**
	 * Glyph name to Unicode value (Integer).
	 */
	private static final Hashtable codes = new Hashtable();
	/**
	 * Unicode value (Character) to glyph name, first name wins.
	 */
	private static final Hashtable names = new Hashtable();
	private static final String GLYPH_LISTS = "/org/apache/pdfbox/resources/glyphlist/";

	static {
		// Latin names that are not in the Mac Roman set, or whose Mac Roman code was reassigned
		// (0xDB is the Euro sign in the current Mac Roman table but currency in the glyph set).
		String[] extra = {
			"space", "0020", "quotesingle", "0027", "grave", "0060", "quoteright", "2019",
			"quoteleft", "2018", "hyphen", "002D", "currency", "00A4", "Euro", "20AC",
			"Lslash", "0141", "lslash", "0142", "Scaron", "0160", "scaron", "0161",
			"Zcaron", "017D", "zcaron", "017E", "Eth", "00D0", "eth", "00F0",
			"Thorn", "00DE", "thorn", "00FE", "Yacute", "00DD", "yacute", "00FD",
			"brokenbar", "00A6", "onehalf", "00BD", "onequarter", "00BC", "threequarters", "00BE",
			"onesuperior", "00B9", "twosuperior", "00B2", "threesuperior", "00B3", "multiply", "00D7",
			"minus", "2212", "nbspace", "00A0", "sfthyphen", "00AD", "notequal", "2260",
			"infinity", "221E", "lessequal", "2264", "greaterequal", "2265", "partialdiff", "2202",
			"summation", "2211", "product", "220F", "pi", "03C0", "integral", "222B",
			"Omega", "2126", "radical", "221A", "approxequal", "2248", "Delta", "2206",
			"lozenge", "25CA", "Gcaron", "011E", "gcaron", "011F", "Idotaccent", "0130",
			"Scedilla", "015E", "scedilla", "015F", "Cacute", "0106", "cacute", "0107",
			"Ccaron", "010C", "ccaron", "010D", "dcroat", "0111", "Dcroat", "0110"
		};
		for (int i = 0; i < extra.length; i += 2)
			add(extra[i], Integer.parseInt(extra[i + 1], 16));

		addEncoding(org.apache.fontbox.encoding.StandardEncoding.INSTANCE, null);
		// the Mac Roman character set is an optional part of the JDK
		if (Charset.isSupported("x-MacRoman"))
			addEncoding(org.apache.fontbox.encoding.MacRomanEncoding.INSTANCE, Charset.forName("x-MacRoman"));
		addList(GLYPH_LISTS + "glyphlist.txt");
		addList(GLYPH_LISTS + "zapfdingbats.txt");
	}

	/**
	 * Reads a glyph list resource: lines "name;XXXX", the first value of a name is kept.
	 */
	private static void addList(String resource) {
		InputStream in = GlyphNames.class.getResourceAsStream(resource);
		if (in == null)
			return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
			String line;
			while ((line = reader.readLine()) != null) {
				int semi = line.indexOf(';');
				if (line.startsWith("#") || semi < 1)
					continue;
				String[] values = line.substring(semi + 1).trim().split(" ");
				if (values.length == 1 && values[0].length() > 0)
					add(line.substring(0, semi), Integer.parseInt(values[0], 16));
			}
			reader.close();
		} catch (IOException | NumberFormatException e) {
			// a damaged list adds what was read before the damage
		}
	}

	/**
	 * Adds the names of a fontbox encoding. Codes below 128 are ASCII; higher codes are decoded
	 * through the given character set.
	 */
	private static void addEncoding(org.apache.fontbox.encoding.Encoding encoding, Charset charset) {
		Map map = encoding.getCodeToNameMap();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			int code = ((Integer) entry.getKey()).intValue();
			String name = (String) entry.getValue();
			if (codes.get(name) != null)
				continue;
			if (code < 128)
				add(name, code);
			else if (charset != null)
				add(name, new String(new byte[] { (byte) code }, charset).charAt(0));
		}
	}

	private static void add(String name, int unicode) {
		if (codes.get(name) == null)
			codes.put(name, Integer.valueOf(unicode));
		Character c = Character.valueOf((char) unicode);
		if (names.get(c) == null)
			names.put(c, name);
	}

	/**
	 * Unicode value of a glyph name.
	 * 
	 * @param name glyph name, for example "Aacute", "uni20AC" or "a.sc"
	 * @return the Unicode value, or null when the name is not known
	 */
	public static Integer codeOf(String name) {
		if (name == null || name.length() == 0)
			return null;
		Integer code = (Integer) codes.get(name);
		if (code != null)
			return code;

		// A suffix after the first period is a variant of the same character
		int dot = name.indexOf('.');
		if (dot > 0)
			return codeOf(name.substring(0, dot));

		try {
			if (name.startsWith("uni") && name.length() == 7)
				return Integer.valueOf(Integer.parseInt(name.substring(3), 16));
			if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7)
				return Integer.valueOf(Integer.parseInt(name.substring(1), 16));
		} catch (NumberFormatException e) {
			// not a Unicode name
		}
		return null;
	}

	/**
	 * Glyph name of a Unicode character.
	 * 
	 * @return the name, or null when the character has no name in the known sets
	 */
	public static String nameOf(char unicode) {
		return (String) names.get(Character.valueOf(unicode));
	}
}
