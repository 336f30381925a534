package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.font.layout.encoding.Encoding;
import com.solvalio.font.layout.metrics.StandardMetrics;
import com.solvalio.font.layout.program.FontProgram;
import com.solvalio.pdf.font.loader.FontLoader;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;

/**
 * The 14 standard fonts of the PDF specification and the fonts that stand in for fonts a
 * document does not embed. The standard fonts are drawn with the glyph outlines of installed font
 * files of the same design where there are some (the URW base 35 fonts, Liberation, the Windows
 * core fonts, DejaVu), else of the sans-serif font of the pdfbox jar, scaled to the widths of the
 * fonts' metrics (the AFM files of the pdfbox jar). Without any such file the Java2D logical fonts
 * (SansSerif for Helvetica, Serif for Times, Monospaced for Courier) draw them.
 */
public class StandardFonts {
	private static final Hashtable entries = new Hashtable();

	static {
		add("Courier", Font.MONOSPACED, Font.PLAIN, "NimbusMonoPS-Regular LiberationMono-Regular cour DejaVuSansMono");
		add("Courier-Bold", Font.MONOSPACED, Font.BOLD, "NimbusMonoPS-Bold LiberationMono-Bold courbd DejaVuSansMono-Bold");
		add("Courier-Oblique", Font.MONOSPACED, Font.ITALIC, "NimbusMonoPS-Italic LiberationMono-Italic couri DejaVuSansMono-Oblique");
		add("Courier-BoldOblique", Font.MONOSPACED, Font.BOLD | Font.ITALIC,
				"NimbusMonoPS-BoldItalic LiberationMono-BoldItalic courbi DejaVuSansMono-BoldOblique");
		add("Helvetica", Font.SANS_SERIF, Font.PLAIN, "NimbusSans-Regular LiberationSans-Regular arial DejaVuSans");
		add("Helvetica-Bold", Font.SANS_SERIF, Font.BOLD, "NimbusSans-Bold LiberationSans-Bold arialbd DejaVuSans-Bold");
		add("Helvetica-Oblique", Font.SANS_SERIF, Font.ITALIC, "NimbusSans-Italic LiberationSans-Italic ariali DejaVuSans-Oblique");
		add("Helvetica-BoldOblique", Font.SANS_SERIF, Font.BOLD | Font.ITALIC,
				"NimbusSans-BoldItalic LiberationSans-BoldItalic arialbi DejaVuSans-BoldOblique");
		add("Times-Roman", Font.SERIF, Font.PLAIN, "NimbusRoman-Regular LiberationSerif-Regular times DejaVuSerif");
		add("Times-Bold", Font.SERIF, Font.BOLD, "NimbusRoman-Bold LiberationSerif-Bold timesbd DejaVuSerif-Bold");
		add("Times-Italic", Font.SERIF, Font.ITALIC, "NimbusRoman-Italic LiberationSerif-Italic timesi DejaVuSerif-Italic");
		add("Times-BoldItalic", Font.SERIF, Font.BOLD | Font.ITALIC,
				"NimbusRoman-BoldItalic LiberationSerif-BoldItalic timesbi DejaVuSerif-BoldItalic");
		entries.put("Symbol", new FontEntry("Symbol", null, Font.PLAIN, "Symbol", new String[] { "StandardSymbolsPS", "DejaVuSans" }));
		entries.put("ZapfDingbats", new FontEntry("ZapfDingbats", null, Font.PLAIN, "ZapfDingbats", new String[] { "D050000L", "DejaVuSans" }));
	}

	private static void add(String name, String family, int style, String files) {
		entries.put(name, new FontEntry(name, family, style, "StandardEncoding", files.split(" ")));
	}

	/**
	 * The default font of the library (Helvetica with StandardEncoding).
	 */
	public static Font2 getDefault() {
		return FontLoader.getDefaultFont();
	}

	/**
	 * Create a standard font.
	 * 
	 * @param name
	 *            name of a standard font or of a font that stands in for one (Arial for
	 *            Helvetica, for example); other names give Helvetica
	 * @param size
	 *            font size
	 * @param encoding
	 *            the encoding, or null for the font's built-in encoding
	 * @param metrics
	 *            the metrics, or null for the default metrics
	 */
	public static Font2 createStandardFont(String name, float size, Encoding encoding, StandardMetrics metrics) {
		FontEntry entry = findEntry(name);
		if (entry == null)
			entry = findAltEntry(name);
		if (entry == null)
			entry = (FontEntry) entries.get("Helvetica");

		Encoding enc = encoding != null ? encoding : entry.getEncoding();
		StandardMetrics m = metrics != null ? metrics : StandardMetrics.defaultMetrics();

		RenderState widths = new RenderState();
		double[] w = m.getWidths(entry.getName(), enc);
		if (w == null)
			w = measureWidths(entry.getAwtFont(), enc);
		if (w != null) {
			widths.firstChar = 0;
			widths.lastChar = w.length - 1;
			widths.widths = w;
		}

		CharMapper mapper = new CharMapper(enc, null, entry.isSymbolic());
		SimpleFont font = new SimpleFont(entry.getName(), mapper, null, widths);
		font.setSymbolic(entry.isSymbolic());
		FontProgram program = entry.getProgram();
		if (program != null)
			font.setEmbeddedFont(new EmbeddedSimpleFont(program, font, mapper, size, null));
		else {
			Font face = entry.getAwtFont();
			font.setAwtFont(new AwtFont(font, face, size, mapper, FontDescriptor.forFace(face)));
		}
		font.setLoaded(true);
		return font;
	}

	/**
	 * Widths of the codes 0-255 of an encoding measured on a Java2D face, per unit of font size;
	 * 0 for codes the encoding leaves undefined or the face cannot show.
	 */
	private static double[] measureWidths(Font face, Encoding encoding) {
		if (encoding == null)
			return null;
		Font font = face.deriveFont(1000f);
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		double[] widths = new double[256];
		for (int code = 0; code < widths.length; code++) {
			char c = encoding.isFontSpecific() ? (char) code : encoding.getChar(code);
			if (c == Encoding.UNDEFINED || !font.canDisplay(c))
				continue;
			widths[code] = font.createGlyphVector(frc, new char[] { c }).getGlyphMetrics(0).getAdvance() / 1000.0;
		}
		return widths;
	}

	/**
	 * The standard font of a name, ignoring a subset tag (ABCDEF+Helvetica).
	 * 
	 * @return the entry, or null if the name is not one of the 14 standard fonts
	 */
	public static FontEntry findEntry(String name) {
		if (name == null)
			return null;
		return (FontEntry) entries.get(stripSubset(name));
	}

	/**
	 * The standard font that stands in for a font of another name: Arial and Helvetica variants
	 * for Helvetica, Times New Roman for Times, Courier New for Courier, with the style named
	 * after a comma or hyphen (Arial,BoldItalic or Arial-BoldMT).
	 * 
	 * @return the entry, or null if no standard font stands in for the name
	 */
	public static FontEntry findAltEntry(String name) {
		if (name == null)
			return null;
		String key = stripSubset(name).replaceAll(" ", "").toLowerCase();
		int sep = key.indexOf(',');
		if (sep < 0)
			sep = key.indexOf('-');
		String family = sep < 0 ? key : key.substring(0, sep);
		String style = sep < 0 ? "" : key.substring(sep + 1);
		if (family.endsWith("psmt"))
			family = family.substring(0, family.length() - 4);
		else if (family.endsWith("mt") || family.endsWith("ps"))
			family = family.substring(0, family.length() - 2);
		boolean bold = isBold(style) || isBold(family);
		boolean italic = isItalic(style) || isItalic(family);

		String base;
		if (family.startsWith("arial") || family.startsWith("helvetica"))
			base = "Helvetica";
		else if (family.startsWith("times"))
			base = "Times";
		else if (family.startsWith("courier"))
			base = "Courier";
		else if (family.equals("symbol"))
			return (FontEntry) entries.get("Symbol");
		else if (family.equals("zapfdingbats") || family.equals("dingbats"))
			return (FontEntry) entries.get("ZapfDingbats");
		else
			return null;

		String standard;
		if (base.equals("Times")) {
			if (bold && italic)
				standard = "Times-BoldItalic";
			else if (bold)
				standard = "Times-Bold";
			else if (italic)
				standard = "Times-Italic";
			else
				standard = "Times-Roman";
		} else {
			if (bold && italic)
				standard = base + "-BoldOblique";
			else if (bold)
				standard = base + "-Bold";
			else if (italic)
				standard = base + "-Oblique";
			else
				standard = base;
		}
		return (FontEntry) entries.get(standard);
	}

	/**
	 * The Java2D face for a font name: the face standing in for a standard font, or an installed
	 * font of that name (also as family plus a style after a comma or hyphen).
	 * 
	 * @return the face at size 1, or null if there is none
	 */
	public static Font loadAwtFont(String name) {
		if (name == null)
			return null;
		FontEntry entry = findEntry(name);
		if (entry != null)
			return entry.getAwtFont();
		String plain = stripSubset(name);
		Font installed = InstalledFonts.getFont(plain);
		if (installed != null)
			return installed;
		int sep = plain.indexOf(',');
		if (sep < 0)
			sep = plain.indexOf('-');
		if (sep > 0) {
			installed = InstalledFonts.getFont(plain.substring(0, sep));
			if (installed != null)
				return installed.deriveFont(styleOf(plain.substring(sep + 1).toLowerCase(), null));
		}
		return null;
	}

	/**
	 * A Java2D logical face that stands in for a font that cannot be found: Monospaced for fixed
	 * pitch fonts, Serif for serif fonts, otherwise SansSerif, in the style the name or the
	 * descriptor gives. Never null. Like the other faces it is given at size 1; the glyphs derive
	 * it for the size the font is drawn at.
	 */
	public static Font loadSubstituteAwtFont(String name, FontDescriptor descriptor, float size) {
		String key = name != null ? stripSubset(name).toLowerCase() : "";
		String family = Font.SANS_SERIF;
		if ((descriptor != null && descriptor.isFixedPitch()) || key.indexOf("courier") >= 0 || key.indexOf("mono") >= 0)
			family = Font.MONOSPACED;
		else if ((descriptor != null && descriptor.isSerif()) || key.indexOf("times") >= 0 || key.indexOf("roman") >= 0
				|| (key.indexOf("serif") >= 0 && key.indexOf("sans") < 0))
			family = Font.SERIF;
		return new Font(family, styleOf(key, descriptor), 1);
	}

	private static int styleOf(String key, FontDescriptor descriptor) {
		int style = Font.PLAIN;
		if (isBold(key) || (descriptor != null && descriptor.isForceBold()))
			style |= Font.BOLD;
		if (isItalic(key) || (descriptor != null && descriptor.isItalic()))
			style |= Font.ITALIC;
		return style;
	}

	private static boolean isBold(String key) {
		return key.indexOf("bold") >= 0 || key.indexOf("black") >= 0 || key.indexOf("heavy") >= 0 || key.indexOf("demi") >= 0;
	}

	private static boolean isItalic(String key) {
		return key.indexOf("italic") >= 0 || key.indexOf("oblique") >= 0;
	}

	/**
	 * The name without a subset tag: six capital letters and a plus sign.
	 */
	private static String stripSubset(String name) {
		if (name.length() > 7 && name.charAt(6) == '+') {
			for (int i = 0; i < 6; i++) {
				char c = name.charAt(i);
				if (c < 'A' || c > 'Z')
					return name;
			}
			return name.substring(7);
		}
		return name;
	}
}
