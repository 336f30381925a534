package com.solvalio.font.layout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The values of a font descriptor dictionary that the font loader and the glyph layout use.
 * Metrics are in thousandths of the font size, as in the dictionary.
 */
public class FontDescriptor {
	/**
	 * Flag bits of the Flags entry.
	 */
	public static final int FIXED_PITCH = 1;
	public static final int SERIF = 2;
	public static final int SYMBOLIC = 4;
	public static final int ITALIC = 64;
	public static final int FORCE_BOLD = 1 << 18;

	private String fontName;
	private int flags;
	private double ascent;
	private double descent;
	private double capHeight;
	private double italicAngle;
	private int missingWidth = -1;
	private PdfStream fontFile;
	private PdfStream fontFile2;
	private PdfStream fontFile3;

	/**
	 * Read a font descriptor dictionary.
	 */
	public FontDescriptor(PdfDictionary dict) throws PDFException {
		PdfObject name = dict.get("FontName");
		if (name instanceof PdfName)
			fontName = ((PdfName) name).getName();
		flags = (int) number(dict, "Flags", 0);
		ascent = number(dict, "Ascent", 0);
		descent = number(dict, "Descent", 0);
		capHeight = number(dict, "CapHeight", ascent);
		italicAngle = number(dict, "ItalicAngle", 0);
		if (dict.get("MissingWidth") != null)
			missingWidth = (int) number(dict, "MissingWidth", -1);
		fontFile = stream(dict, "FontFile");
		fontFile2 = stream(dict, "FontFile2");
		fontFile3 = stream(dict, "FontFile3");
	}

	private FontDescriptor() {
	}

	/**
	 * A descriptor with the ascent and descent of a Java2D face, for a font that has none, so
	 * that its metrics scale with the font size like those of a descriptor.
	 */
	public static FontDescriptor forFace(Font face) {
		FontDescriptor d = new FontDescriptor();
		Rectangle2D bounds = face.deriveFont(1000f).getMaxCharBounds(new FontRenderContext(new AffineTransform(), true, true));
		d.fontName = face.getFontName();
		d.ascent = Math.abs(bounds.getMinY());
		d.descent = -bounds.getMaxY();
		d.capHeight = d.ascent;
		return d;
	}

	private static double number(PdfDictionary dict, String key, double defaultValue) throws PDFException {
		PdfObject value = dict.get(key);
		if (value == null)
			return defaultValue;
		return value.getDouble();
	}

	private static PdfStream stream(PdfDictionary dict, String key) throws PDFException {
		PdfObject value = dict.get(key);
		return value instanceof PdfStream ? (PdfStream) value : null;
	}

	public String getFontName() {
		return fontName;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isSymbolic() {
		return (flags & SYMBOLIC) != 0;
	}

	public boolean isSerif() {
		return (flags & SERIF) != 0;
	}

	public boolean isFixedPitch() {
		return (flags & FIXED_PITCH) != 0;
	}

	public boolean isItalic() {
		return (flags & ITALIC) != 0;
	}

	public boolean isForceBold() {
		return (flags & FORCE_BOLD) != 0;
	}

	public double getAscent() {
		return ascent;
	}

	public double getDescent() {
		return descent;
	}

	public double getCapHeight() {
		return capHeight;
	}

	public double getItalicAngle() {
		return italicAngle;
	}

	/**
	 * The MissingWidth entry, or -1 when the dictionary has none.
	 */
	public int getMissingWidth() {
		return missingWidth;
	}

	/**
	 * Embedded Type 1 program, or null.
	 */
	public PdfStream getFontFile() {
		return fontFile;
	}

	/**
	 * Embedded TrueType program, or null.
	 */
	public PdfStream getFontFile2() {
		return fontFile2;
	}

	/**
	 * Embedded program of the subtype named in the stream (Type1C, CIDFontType0C, OpenType),
	 * or null.
	 */
	public PdfStream getFontFile3() {
		return fontFile3;
	}

	/**
	 * True when the descriptor embeds a compact or TrueType program (FontFile3 or FontFile2) that
	 * a composite font can use directly, without looking at its character collection.
	 */
	public boolean isCff() {
		return fontFile3 != null || fontFile2 != null;
	}
}
