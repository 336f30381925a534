package com.solvalio.font.layout.metrics;

import com.solvalio.font.layout.encoding.Encoding;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.fontbox.afm.AFMParser;
import org.apache.fontbox.afm.FontMetrics;

/**
 * Glyph widths of the standard fonts, read by fontbox from Adobe font metrics files
 * (&lt;FontName&gt;.afm) found as resources under a directory of the class path. The default
 * directory is the one of the pdfbox jar, which must be on the class path at run time; without
 * the files no widths are given and the widths of the faces that stand in for the standard fonts
 * are used.
 */
public class StandardMetrics {
	/**
	 * Resource directory of the default metrics.
	 */
	public static final String DEFAULT_PATH = "/org/apache/pdfbox/resources/afm/";

	private static StandardMetrics defaultMetrics;

	private String path;
	/**
	 * Font name to FontMetrics, or to Boolean.FALSE when there is no file.
	 */
	private Hashtable metrics = new Hashtable();

	/**
	 * Metrics read from a resource directory.
	 * 
	 * @param path
	 *            the directory, ending with a slash
	 */
	public StandardMetrics(String path) {
		this.path = path;
	}

	/**
	 * The metrics of the default resource directory.
	 */
	public static synchronized StandardMetrics defaultMetrics() {
		if (defaultMetrics == null)
			defaultMetrics = new StandardMetrics(DEFAULT_PATH);
		return defaultMetrics;
	}

	/**
	 * The metrics of a font, or null when there is no file for it.
	 */
	public synchronized FontMetrics getMetrics(String fontName) {
		Object m = metrics.get(fontName);
		if (m == null) {
			m = Boolean.FALSE;
			InputStream in = StandardMetrics.class.getResourceAsStream(path + fontName + ".afm");
			if (in != null) {
				try {
					m = new AFMParser(in).parse(true);
				} catch (IOException e) {
					m = Boolean.FALSE;
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
			}
			metrics.put(fontName, m);
		}
		return m instanceof FontMetrics ? (FontMetrics) m : null;
	}

	/**
	 * True when there are metrics for the font.
	 */
	public boolean hasMetrics(String fontName) {
		return getMetrics(fontName) != null;
	}

	/**
	 * Widths of the codes 0-255 of an encoding, per unit of font size (thousandths divided by
	 * 1000).
	 * 
	 * @return the widths, or null when there are no metrics for the font or the encoding is font
	 *         specific
	 */
	public double[] getWidths(String fontName, Encoding encoding) {
		FontMetrics m = getMetrics(fontName);
		if (m == null || encoding == null || encoding.isFontSpecific())
			return null;
		double[] widths = new double[256];
		for (int code = 0; code < 256; code++) {
			String glyph = encoding.getGlyphName(code);
			if (glyph != null)
				widths[code] = m.getCharacterWidth(glyph) / 1000.0;
		}
		return widths;
	}
}
