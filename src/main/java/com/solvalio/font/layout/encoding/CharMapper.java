package com.solvalio.font.layout.encoding;

import com.solvalio.font.layout.CMap;
import com.solvalio.font.layout.EncodingCMap;

import java.io.ByteArrayOutputStream;

/**
 * Maps the strings of a content stream to character codes, layout characters and Unicode text.
 * A simple font maps one byte per code through its Encoding; a composite font reads codes of one
 * or more bytes through its encoding CMap and turns them into CIDs. A ToUnicode CMap, when
 * present, gives the Unicode text; a composite font may also use the Unicode CMap of its
 * character collection.
 */
public class CharMapper implements Cloneable {
	private Encoding encoding;
	private CMap toUnicode;
	private boolean symbolic;
	private EncodingCMap encodingCMap;
	private CMap collection;
	private boolean preferCollection;
	private boolean composite;

	/**
	 * Mapper of a simple font.
	 * 
	 * @param encoding
	 *            the font encoding, may be null
	 * @param toUnicode
	 *            the ToUnicode map, may be null
	 * @param symbolic
	 *            true when the codes select glyphs of a symbolic font directly
	 */
	public CharMapper(Encoding encoding, CMap toUnicode, boolean symbolic) {
		this.encoding = encoding;
		this.toUnicode = toUnicode;
		this.symbolic = symbolic;
	}

	/**
	 * Mapper of a composite (Type0) font.
	 * 
	 * @param encodingCMap
	 *            the CMap from codes to CIDs; null reads two-byte codes as CIDs (Identity)
	 * @param toUnicode
	 *            the ToUnicode map, may be null
	 * @param collection
	 *            the CID to Unicode map of the character collection, may be null
	 * @param preferCollection
	 *            true when the glyphs are found through the character collection, so its
	 *            Unicode values are laid out before those of the ToUnicode map
	 */
	public CharMapper(EncodingCMap encodingCMap, CMap toUnicode, CMap collection, boolean preferCollection) {
		this.encodingCMap = encodingCMap;
		this.toUnicode = toUnicode;
		this.collection = collection;
		this.preferCollection = preferCollection;
		this.composite = true;
	}

	/**
	 * Copy of this mapper; the encoding is copied, the CMaps are shared.
	 */
	public CharMapper copy() {
		try {
			CharMapper copy = (CharMapper) super.clone();
			if (encoding != null)
				copy.encoding = (Encoding) encoding.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public boolean isSymbolic() {
		return symbolic;
	}

	/**
	 * True for the mapper of a composite font, whose codes are CIDs.
	 */
	public boolean isComposite() {
		return composite;
	}

	/**
	 * Writing mode: 1 for a vertical encoding CMap, otherwise 0.
	 */
	public int getMode() {
		if (encodingCMap != null)
			return encodingCMap.getWritingMode();
		return 0;
	}

	/**
	 * Map a string of a content stream; each char holds one byte of the string.
	 */
	public CharCodes map(char[] text) {
		if (composite)
			return mapComposite(text);
		return mapSimple(text);
	}

	/**
	 * Map a string of a content stream given as a String; each char holds one byte.
	 */
	public CharCodes map(String text) {
		return map(text.toCharArray());
	}

	/**
	 * Same as map(char[]).
	 */
	public CharCodes encode(char[] text) {
		return map(text);
	}

	/**
	 * Unicode text of a string of a content stream.
	 * 
	 * @param reverse
	 *            true returns the text in reverse order
	 */
	public String decode(char[] text, boolean reverse) {
		return new String(map(text).getUnicode(reverse));
	}

	private CharCodes mapSimple(char[] text) {
		char[] codes = new char[text.length];
		char[] layout = new char[text.length];
		StringBuffer unicode = new StringBuffer(text.length);
		String[] parts = new String[text.length];
		for (int i = 0; i < text.length; i++) {
			int code = text[i] & 0xFF;
			codes[i] = (char) code;
			char c = encodedChar(code);
			layout[i] = c;
			String u = toUnicode != null ? toUnicode.toUnicode(code) : null;
			parts[i] = u != null && u.length() > 0 ? u : String.valueOf(c);
			unicode.append(parts[i]);
		}
		return new CharCodes(codes, layout, unicode.toString().toCharArray(), 0).setUnicodeParts(parts);
	}

	/**
	 * Character of a code through the encoding. Symbolic fonts and codes the encoding leaves
	 * undefined keep the code itself.
	 */
	private char encodedChar(int code) {
		if (encoding != null && !encoding.isFontSpecific()) {
			char c = encoding.getChar(code);
			if (c != Encoding.UNDEFINED)
				return c;
		}
		return (char) code;
	}

	private CharCodes mapComposite(char[] text) {
		int[] codes = readCodes(text);
		char[] cids = new char[codes.length];
		char[] layout = new char[codes.length];
		StringBuffer unicode = new StringBuffer(codes.length);
		String[] parts = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			int cid = encodingCMap != null ? encodingCMap.toCID(codes[i]) : codes[i];
			cids[i] = (char) cid;
			String fromToUnicode = toUnicode != null ? toUnicode.toUnicode(codes[i]) : null;
			String fromCollection = collection != null ? collection.toUnicode(cid) : null;
			String first = preferCollection ? fromCollection : fromToUnicode;
			String second = preferCollection ? fromToUnicode : fromCollection;
			String u = first != null && first.length() > 0 ? first : second;
			if (u == null || u.length() == 0)
				u = String.valueOf((char) cid);
			layout[i] = u.charAt(0);
			String text2 = fromToUnicode != null && fromToUnicode.length() > 0 ? fromToUnicode : u;
			unicode.append(text2);
			parts[i] = text2;
		}
		return new CharCodes(cids, layout, unicode.toString().toCharArray(), getMode()).setUnicodeParts(parts);
	}

	private int[] readCodes(char[] text) {
		if (encodingCMap != null)
			return encodingCMap.readCodes(text);
		// Identity: two bytes per code, a trailing odd byte is read alone
		int[] codes = new int[(text.length + 1) / 2];
		for (int i = 0; i < codes.length; i++) {
			int hi = text[2 * i] & 0xFF;
			codes[i] = 2 * i + 1 < text.length ? (hi << 8) | (text[2 * i + 1] & 0xFF) : hi;
		}
		return codes;
	}

	/**
	 * Encode Unicode text into the bytes of a content-stream string for this font.
	 * 
	 * @param text
	 *            the text
	 * @param strict
	 *            true returns null when a character cannot be encoded; false encodes it as the
	 *            code of '?', or drops it when the font has none
	 * @return the bytes, or null
	 */
	public byte[] encodeText(String text, boolean strict) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 2);
		for (int i = 0; i < text.length(); i++) {
			byte[] code = encodeChar(text.charAt(i));
			if (code == null) {
				if (strict)
					return null;
				code = encodeChar('?');
				if (code == null)
					continue;
			}
			out.write(code, 0, code.length);
		}
		return out.toByteArray();
	}

	private byte[] encodeChar(char c) {
		String s = String.valueOf(c);
		if (toUnicode != null) {
			byte[] codes = toUnicode.getCodes(s);
			if (codes != null)
				return codes;
		}
		if (composite) {
			// only the Identity encodings can be reversed: the code is the CID
			boolean identity = encodingCMap == null || encodingCMap.isIdentity();
			if (identity && collection != null) {
				byte[] cid = collection.getCodes(s);
				if (cid != null)
					return cid;
			}
			return null;
		}
		int code = -1;
		if (encoding != null && !encoding.isFontSpecific())
			code = encoding.getCode(c);
		else if (c < 256)
			code = c;
		if (code < 0)
			return null;
		return new byte[] { (byte) code };
	}
}
