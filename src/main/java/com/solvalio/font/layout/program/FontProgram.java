package com.solvalio.font.layout.program;

import com.solvalio.font.layout.encoding.Encoding;
import com.solvalio.font.layout.encoding.GlyphNames;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.type1.Type1Font;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * A font program: the data of an embedded font file (TrueType, OpenType, bare CFF or Type 1),
 * parsed by fontbox, or a face of the Java2D font sub-system standing in for a font that is not
 * embedded. The program supplies its built-in encoding, the codes of its glyph names, and the
 * Java2D face that draws it.
 */
public class FontProgram {
	public static final int TRUETYPE = 1;
	public static final int OPENTYPE = 2;
	public static final int CFF = 3;
	public static final int TYPE1 = 4;
	public static final int AWT = 5;

	private int type;
	private byte[] data;
	private org.apache.fontbox.ttf.TrueTypeFont trueType;
	private CFFFont cff;
	private Type1Font type1;
	private Encoding builtInEncoding;
	private boolean encodingRead;
	private Font awtFont;
	private boolean awtFontRead;

	/**
	 * Parse the data of a font file.
	 * 
	 * @throws IOException
	 *             if the data is not a font program fontbox can read
	 */
	public FontProgram(ByteBuffer buffer) throws IOException {
		data = new byte[buffer.remaining()];
		buffer.get(data);
		if (startsWith("OTTO")) {
			type = OPENTYPE;
			trueType = new OTFParser(true).parse(new RandomAccessReadBuffer(data));
		} else if (startsWith("true") || startsWith("ttcf") || startsWith("\0\1\0\0")) {
			type = TRUETYPE;
			trueType = new TTFParser(true).parse(new RandomAccessReadBuffer(data));
		} else if (data.length > 1 && (data[0] & 0xFF) == 0x80 && data[1] == 1) {
			type = TYPE1;
			type1 = Type1Font.createWithPFB(data);
		} else if (startsWith("%!")) {
			type = TYPE1;
			int split = eexecEnd();
			if (split < 0)
				throw new IOException("Type 1 program without eexec section");
			byte[] clear = new byte[split];
			byte[] encrypted = new byte[data.length - split];
			System.arraycopy(data, 0, clear, 0, split);
			System.arraycopy(data, split, encrypted, 0, encrypted.length);
			type1 = Type1Font.createWithSegments(clear, encrypted);
		} else if (data.length > 0 && data[0] == 1) {
			type = CFF;
			List fonts = new CFFParser().parse(new RandomAccessReadBuffer(data));
			if (fonts.isEmpty())
				throw new IOException("Empty CFF program");
			cff = (CFFFont) fonts.get(0);
		} else {
			throw new IOException("Unknown font program format");
		}
	}

	/**
	 * A program drawn by a face of the Java2D font sub-system.
	 * 
	 * @param awtFont
	 *            the face
	 * @param builtInEncoding
	 *            the encoding of the font it stands for
	 */
	public FontProgram(Font awtFont, Encoding builtInEncoding) {
		type = AWT;
		this.awtFont = awtFont;
		awtFontRead = true;
		this.builtInEncoding = builtInEncoding;
		encodingRead = true;
	}

	private boolean startsWith(String magic) {
		if (data.length < magic.length())
			return false;
		for (int i = 0; i < magic.length(); i++) {
			if (data[i] != (byte) magic.charAt(i))
				return false;
		}
		return true;
	}

	/**
	 * End of the clear-text part of a Type 1 program: after "eexec" and the white space that
	 * follows it, or -1.
	 */
	private int eexecEnd() {
		byte[] key = "eexec".getBytes();
		for (int i = 0; i + key.length <= data.length; i++) {
			boolean match = true;
			for (int k = 0; k < key.length && match; k++)
				match = data[i + k] == key[k];
			if (match) {
				int end = i + key.length;
				while (end < data.length && (data[end] == ' ' || data[end] == '\r' || data[end] == '\n' || data[end] == '\t'))
					end++;
				return end;
			}
		}
		return -1;
	}

	/**
	 * One of TRUETYPE, OPENTYPE, CFF, TYPE1 or AWT.
	 */
	public int getType() {
		return type;
	}

	/**
	 * The encoding built into the program; null for TrueType and CID-keyed programs, which
	 * have none.
	 */
	public Encoding getBuiltInEncoding() {
		if (!encodingRead) {
			encodingRead = true;
			org.apache.fontbox.encoding.Encoding source = null;
			if (type1 != null)
				source = type1.getEncoding();
			else if (cff instanceof CFFType1Font)
				source = ((CFFType1Font) cff).getEncoding();
			if (source != null)
				builtInEncoding = toEncoding(source);
		}
		return builtInEncoding != null ? (Encoding) builtInEncoding.clone() : null;
	}

	private static Encoding toEncoding(org.apache.fontbox.encoding.Encoding source) {
		Encoding enc = new Encoding("BuiltInEncoding");
		Map map = source.getCodeToNameMap();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			int code = ((Integer) entry.getKey()).intValue();
			String name = (String) entry.getValue();
			Integer unicode = GlyphNames.codeOf(name);
			enc.setGlyph(code, unicode != null ? (char) unicode.intValue() : Encoding.UNDEFINED, name);
		}
		return enc;
	}

	/**
	 * The code under which the program holds a named glyph: the character its cmap maps to the
	 * glyph for TrueType and OpenType programs, the code of its built-in encoding for Type 1 and
	 * CFF programs.
	 * 
	 * @return the code, or -1 if the program has no such glyph
	 */
	public int getGlyphCode(String name) throws IOException {
		if (trueType != null) {
			int gid = trueType.nameToGID(name);
			if (gid <= 0)
				return -1;
			CmapLookup cmap = trueType.getUnicodeCmapLookup(false);
			List codes = cmap != null ? cmap.getCharCodes(gid) : null;
			if (codes == null || codes.isEmpty())
				return -1;
			return ((Integer) codes.get(0)).intValue();
		}
		org.apache.fontbox.encoding.Encoding source = null;
		if (type1 != null)
			source = type1.getEncoding();
		else if (cff instanceof CFFType1Font)
			source = ((CFFType1Font) cff).getEncoding();
		if (source != null) {
			Integer code = source.getCode(name);
			return code != null ? code.intValue() : -1;
		}
		return -1;
	}

	/**
	 * The Java2D face of the program, read by the JDK from the program's data; null when the JDK
	 * cannot read it (bare CFF data, for example).
	 */
	public Font getAwtFont() {
		if (!awtFontRead) {
			awtFontRead = true;
			int format = -1;
			if (type == TRUETYPE || type == OPENTYPE)
				format = Font.TRUETYPE_FONT;
			else if (type == TYPE1)
				format = Font.TYPE1_FONT;
			if (format != -1) {
				try {
					awtFont = Font.createFont(format, new ByteArrayInputStream(data));
				} catch (Exception e) {
					awtFont = null;
				}
			}
		}
		return awtFont;
	}
}
