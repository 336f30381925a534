package com.solvalio.page.content;

import java.awt.Font;

/**
 * Maps Java2D fonts to the standard fonts of the PDF specification, so that text drawn with them
 * needs no embedded font.
 */
public class FontMapper {
	/**
	 * The standard font for a Java2D font: Helvetica for the sans-serif families (SansSerif,
	 * Dialog, Arial, Helvetica), Times for the serif ones (Serif, Times, Times New Roman), Courier
	 * for the monospaced ones (Monospaced, DialogInput, Courier, Courier New), in the font's
	 * style; Symbol and ZapfDingbats by name.
	 * 
	 * @return the name of the standard font, or null when no standard font matches
	 */
	public static String getStandardFontName(Font font) {
		String family = normalize(font.getFamily());
		String name = normalize(font.getName());
		if (name.equals("zapfdingbats") || family.equals("zapfdingbats") || family.equals("dingbats"))
			return "ZapfDingbats";
		if (name.equals("symbol") || family.equals("symbol"))
			return "Symbol";

		boolean bold = font.isBold();
		boolean italic = font.isItalic();
		if (isOneOf(family, name, new String[] { "sansserif", "dialog", "arial", "helvetica" }))
			return styled("Helvetica", "", "-Bold", "-Oblique", "-BoldOblique", bold, italic);
		if (isOneOf(family, name, new String[] { "serif", "times", "timesroman", "timesnewroman" }))
			return styled("Times", "-Roman", "-Bold", "-Italic", "-BoldItalic", bold, italic);
		if (isOneOf(family, name, new String[] { "monospaced", "dialoginput", "courier", "couriernew" }))
			return styled("Courier", "", "-Bold", "-Oblique", "-BoldOblique", bold, italic);
		return null;
	}

	private static String normalize(String name) {
		return name == null ? "" : name.replaceAll("[ _-]", "").toLowerCase();
	}

	private static boolean isOneOf(String family, String name, String[] names) {
		for (int i = 0; i < names.length; i++) {
			if (family.equals(names[i]) || name.equals(names[i]))
				return true;
		}
		return false;
	}

	private static String styled(String base, String plain, String bold, String italic, String boldItalic, boolean isBold, boolean isItalic) {
		if (isBold && isItalic)
			return base + boldItalic;
		if (isBold)
			return base + bold;
		if (isItalic)
			return base + italic;
		return base + plain;
	}
}
