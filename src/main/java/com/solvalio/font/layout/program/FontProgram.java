package com.solvalio.font.layout.program;

import com.solvalio.font.layout.encoding.Encoding;
import com.solvalio.font.layout.encoding.GlyphNames;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.afm.CharMetric;
import org.apache.fontbox.afm.FontMetrics;
import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cff.Type2CharString;
import org.apache.fontbox.encoding.MacRomanEncoding;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.type1.Type1Font;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * A font program: the data of an embedded font file (TrueType, OpenType, bare CFF or Type 1), or
 * of a font file that stands in for a font the document does not embed, parsed by fontbox. The
 * program selects glyphs for character codes, CIDs or Unicode values and gives their outlines
 * and advances in the text space of a font of size 1 (the font matrix applied). Glyphs are keys:
 * a glyph name (String) for Type 1 programs, a glyph id (Integer) for the others.
 */
public class FontProgram {
	public static final int TRUETYPE = 1;
	public static final int OPENTYPE = 2;
	public static final int CFF = 3;
	public static final int TYPE1 = 4;

	private int type;
	private TrueTypeFont trueType;
	private CFFFont cff;
	private Type1Font type1;
	private AffineTransform fontMatrix;
	private Encoding builtInEncoding;
	private boolean encodingRead;
	/**
	 * Metrics of the standard font the program stands in for, or null.
	 */
	private FontMetrics metrics;
	private boolean substitute;
	private CmapLookup unicodeCmap;
	private boolean unicodeCmapRead;
	private Map outlines = new HashMap();

	/**
	 * Parse the data of a font file.
	 * 
	 * @throws IOException
	 *             if the data is not a font program fontbox can read
	 */
	public FontProgram(ByteBuffer buffer) throws IOException {
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		if (startsWith(data, "OTTO")) {
			type = OPENTYPE;
			OpenTypeFont otf = new OTFParser(true).parse(new RandomAccessReadBuffer(data));
			trueType = otf;
			if (otf.isPostScript())
				cff = otf.getCFF().getFont();
		} else if (startsWith(data, "true") || startsWith(data, "\0\1\0\0")) {
			type = TRUETYPE;
			trueType = new TTFParser(true).parse(new RandomAccessReadBuffer(data));
		} else if (data.length > 1 && (data[0] & 0xFF) == 0x80 && data[1] == 1) {
			type = TYPE1;
			type1 = Type1Font.createWithPFB(data);
		} else if (startsWith(data, "%!")) {
			type = TYPE1;
			int split = eexecEnd(data);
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
		FontBoxFont font = type1 != null ? (FontBoxFont) type1 : cff != null ? (FontBoxFont) cff : trueType;
		List m = font.getFontMatrix();
		fontMatrix = new AffineTransform(number(m, 0), number(m, 1), number(m, 2), number(m, 3), number(m, 4), number(m, 5));
	}

	/**
	 * A font file that stands in for a standard font, drawn with the widths of its metrics.
	 * 
	 * @param metrics
	 *            metrics of the standard font, or null
	 */
	public FontProgram(byte[] data, FontMetrics metrics) throws IOException {
		this(ByteBuffer.wrap(data));
		this.metrics = metrics;
		substitute = true;
	}

	private static double number(List m, int i) {
		return ((Number) m.get(i)).doubleValue();
	}

	private static boolean startsWith(byte[] data, String magic) {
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
	private static int eexecEnd(byte[] data) {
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
	 * One of TRUETYPE, OPENTYPE, CFF or TYPE1.
	 */
	public int getType() {
		return type;
	}

	/**
	 * True when the program is not the font's own but stands in for it; its glyphs are then
	 * selected by name or Unicode value and scaled to the font's widths.
	 */
	public boolean isSubstitute() {
		return substitute;
	}

	/**
	 * The encoding built into the program (for a stand-in, the one of its metrics); null for
	 * TrueType and CID-keyed programs, which have none.
	 */
	public synchronized Encoding getBuiltInEncoding() {
		if (!encodingRead) {
			encodingRead = true;
			if (metrics != null) {
				builtInEncoding = new Encoding("BuiltInEncoding");
				for (Iterator it = metrics.getCharMetrics().iterator(); it.hasNext();) {
					CharMetric cm = (CharMetric) it.next();
					if (cm.getCharacterCode() >= 0)
						setGlyph(builtInEncoding, cm.getCharacterCode(), cm.getName());
				}
			} else {
				org.apache.fontbox.encoding.Encoding source = fontboxEncoding();
				if (source != null) {
					builtInEncoding = new Encoding("BuiltInEncoding");
					Map map = source.getCodeToNameMap();
					for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
						Map.Entry entry = (Map.Entry) it.next();
						setGlyph(builtInEncoding, ((Integer) entry.getKey()).intValue(), (String) entry.getValue());
					}
				}
			}
		}
		return builtInEncoding != null ? (Encoding) builtInEncoding.clone() : null;
	}

	private static void setGlyph(Encoding enc, int code, String name) {
		Integer unicode = GlyphNames.codeOf(name);
		enc.setGlyph(code, unicode != null ? (char) unicode.intValue() : Encoding.UNDEFINED, name);
	}

	private org.apache.fontbox.encoding.Encoding fontboxEncoding() {
		if (type1 != null)
			return type1.getEncoding();
		if (cff instanceof CFFType1Font && trueType == null)
			return ((CFFType1Font) cff).getEncoding();
		return null;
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
		org.apache.fontbox.encoding.Encoding source = fontboxEncoding();
		if (source != null) {
			Integer code = source.getCode(name);
			return code != null ? code.intValue() : -1;
		}
		return -1;
	}

	/**
	 * The glyph a code of a simple font selects.
	 * 
	 * @param code
	 *            the code
	 * @param name
	 *            the glyph name the font's encoding gives the code, or null
	 * @param unicode
	 *            the character the encoding gives the code, or Encoding.UNDEFINED
	 * @param symbolic
	 *            true when the codes address the glyphs of a symbolic TrueType program directly
	 * @return the glyph, or null for none
	 */
	public synchronized Object selectGlyph(int code, String name, char unicode, boolean symbolic) throws IOException {
		if (type1 != null) {
			if (name == null || !type1.hasGlyph(name))
				name = type1.getEncoding() != null ? type1.getEncoding().getName(code) : null;
			return name != null && type1.hasGlyph(name) && !".notdef".equals(name) ? name : null;
		}
		if (trueType == null) {
			if (cff instanceof CFFType1Font) {
				CFFType1Font font = (CFFType1Font) cff;
				if (name == null || !font.hasGlyph(name))
					name = font.getEncoding() != null ? font.getEncoding().getName(code) : null;
				return name != null ? glyph(font.nameToGID(name)) : null;
			}
			return selectCid(code, null);
		}
		boolean byName = !symbolic || substitute;
		int gid = byName ? nameGid(name, unicode) : 0;
		for (int prefix = 0; gid == 0 && prefix <= 0xF200; prefix += prefix == 0 ? 0xF000 : 0x100)
			gid = cmapGid(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_SYMBOL, Integer.valueOf(prefix | code));
		if (gid == 0)
			gid = cmapGid(CmapTable.PLATFORM_MACINTOSH, CmapTable.ENCODING_MAC_ROMAN, Integer.valueOf(code));
		if (gid == 0 && !byName)
			gid = nameGid(name, unicode);
		if (gid == 0 && (trueType.getCmap() == null || trueType.getCmap().getCmaps().length == 0))
			gid = code;
		else if (gid == 0 && name == null)
			gid = unicodeGid(code);
		return glyph(gid);
	}

	/**
	 * The glyph id of a glyph name, or of the character the encoding gives its code, through the
	 * cmap of a TrueType or OpenType program; 0 for none.
	 */
	private int nameGid(String name, char unicode) throws IOException {
		int gid = 0;
		if (name != null) {
			Integer u = GlyphNames.codeOf(name);
			if (u != null)
				gid = unicodeGid(u.intValue());
			if (gid == 0)
				gid = cmapGid(CmapTable.PLATFORM_MACINTOSH, CmapTable.ENCODING_MAC_ROMAN, MacRomanEncoding.INSTANCE.getCode(name));
			if (gid == 0)
				gid = trueType.nameToGID(name);
			if (gid == 0 && cff instanceof CFFType1Font)
				gid = ((CFFType1Font) cff).nameToGID(name);
		}
		if (gid == 0 && unicode != Encoding.UNDEFINED)
			gid = unicodeGid(unicode);
		return gid;
	}

	/**
	 * The glyph a CID of a composite font selects.
	 * 
	 * @param cidToGid
	 *            the CIDToGIDMap of a CIDFontType2 font, null for the identity
	 */
	public Object selectCid(int cid, int[] cidToGid) {
		if (type1 != null)
			return null;
		if (cff instanceof CFFCIDFont)
			return glyph(((CFFCIDFont) cff).getCharset().getGIDForCID(cid));
		if (cidToGid != null)
			return glyph(cid < cidToGid.length ? cidToGid[cid] : 0);
		return glyph(cid);
	}

	/**
	 * The glyph of a Unicode character, for a program that stands in for another.
	 */
	public synchronized Object selectUnicode(int unicode) throws IOException {
		if (type1 != null) {
			String name = GlyphNames.nameOf((char) unicode);
			return name != null && type1.hasGlyph(name) ? name : null;
		}
		if (trueType != null)
			return glyph(unicodeGid(unicode));
		if (cff instanceof CFFType1Font) {
			String name = GlyphNames.nameOf((char) unicode);
			return name != null ? glyph(((CFFType1Font) cff).nameToGID(name)) : null;
		}
		return null;
	}

	private static Object glyph(int gid) {
		return gid > 0 ? Integer.valueOf(gid) : null;
	}

	private int unicodeGid(int unicode) throws IOException {
		if (!unicodeCmapRead) {
			unicodeCmapRead = true;
			unicodeCmap = trueType.getUnicodeCmapLookup(false);
		}
		return unicodeCmap != null ? unicodeCmap.getGlyphId(unicode) : 0;
	}

	private int cmapGid(int platform, int encoding, Integer code) throws IOException {
		CmapTable table = trueType.getCmap();
		CmapSubtable cmap = table != null && code != null ? table.getSubtable(platform, encoding) : null;
		return cmap != null ? cmap.getGlyphId(code.intValue()) : 0;
	}

	/**
	 * Outline of a glyph in the text space of a font of size 1.
	 * 
	 * @return the outline, or null for an empty glyph or none
	 */
	public synchronized Shape getOutline(Object glyph) throws IOException {
		if (glyph == null)
			return null;
		if (outlines.containsKey(glyph))
			return (Shape) outlines.get(glyph);
		GeneralPath path = null;
		if (glyph instanceof String)
			path = type1.getPath((String) glyph);
		else if (cff != null)
			path = charString(((Integer) glyph).intValue()).getPath();
		else {
			GlyphData data = trueType.getGlyph().getGlyph(((Integer) glyph).intValue());
			path = data != null ? data.getPath() : null;
		}
		Shape outline = path != null ? fontMatrix.createTransformedShape(path) : null;
		outlines.put(glyph, outline);
		return outline;
	}

	private Type2CharString charString(int gid) throws IOException {
		if (cff instanceof CFFCIDFont)
			return cff.getType2CharString(cff.getCharset().getCIDForGID(gid));
		return cff.getType2CharString(gid);
	}

	/**
	 * The program's own advance of a glyph in the text space of a font of size 1.
	 */
	public double getAdvance(Object glyph) throws IOException {
		if (glyph == null)
			return 0;
		if (glyph instanceof String)
			return type1.getWidth((String) glyph) * fontMatrix.getScaleX();
		int gid = ((Integer) glyph).intValue();
		if (cff != null && trueType == null)
			return charString(gid).getWidth() * fontMatrix.getScaleX();
		return trueType.getAdvanceWidth(gid) / (double) trueType.getUnitsPerEm();
	}

	/**
	 * The width the metrics of a stand-in give a glyph name, for a font of size 1.
	 * 
	 * @return the width, or -1 when there are no metrics or no width for the name
	 */
	public double getMetricsWidth(String name) {
		if (metrics == null || name == null)
			return -1;
		float w = metrics.getCharacterWidth(name);
		return w > 0 ? w / 1000.0 : -1;
	}

	/**
	 * Ascent of the program for a font of size 1.
	 */
	public double getAscent() throws IOException {
		if (metrics != null && metrics.getAscender() != 0)
			return metrics.getAscender() / 1000.0;
		if (trueType != null && trueType.getHorizontalHeader() != null)
			return trueType.getHorizontalHeader().getAscender() / (double) trueType.getUnitsPerEm();
		return bbox().getUpperRightY() * fontMatrix.getScaleY();
	}

	/**
	 * Descent of the program for a font of size 1, positive below the baseline.
	 */
	public double getDescent() throws IOException {
		if (metrics != null && metrics.getDescender() != 0)
			return -metrics.getDescender() / 1000.0;
		if (trueType != null && trueType.getHorizontalHeader() != null)
			return -trueType.getHorizontalHeader().getDescender() / (double) trueType.getUnitsPerEm();
		return -bbox().getLowerLeftY() * fontMatrix.getScaleY();
	}

	private BoundingBox bbox() throws IOException {
		return type1 != null ? type1.getFontBBox() : cff.getFontBBox();
	}
}
