package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.Encoding;
import com.solvalio.font.layout.metrics.StandardMetrics;
import com.solvalio.font.layout.program.FontProgram;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.util.StreamUtils;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One of the 14 standard fonts: its name, its metrics, the installed font files that may stand in
 * for its program, and the Java2D family and style that stand in for it when no file can. The
 * program is the first of the files found, or the sans-serif font the pdfbox jar carries; it is
 * drawn with the widths of the font's metrics.
 */
public class FontEntry {
	/**
	 * The font file of the pdfbox jar, used when no installed file stands in for a font.
	 */
	private static final String LAST_RESORT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

	private String name;
	private String family;
	private int style;
	private String encodingName;
	private String[] files;
	private FontProgram program;
	private boolean programRead;

	/**
	 * @param name
	 *            PostScript name of the standard font
	 * @param family
	 *            Java2D family that stands in for it; null for a symbolic font, which uses the
	 *            installed face of its name when there is one
	 * @param style
	 *            Java2D style
	 * @param encodingName
	 *            name of the built-in encoding
	 * @param files
	 *            names, without extension, of the font files that may stand in for the program,
	 *            best first
	 */
	public FontEntry(String name, String family, int style, String encodingName, String[] files) {
		this.name = name;
		this.family = family;
		this.style = style;
		this.encodingName = encodingName;
		this.files = files;
	}

	public String getName() {
		return name;
	}

	/**
	 * The Java2D face that stands in for the font, at size 1.
	 */
	public Font getAwtFont() {
		if (family == null) {
			Font installed = InstalledFonts.getFont(name);
			return installed != null ? installed : new Font(Font.SERIF, style, 1);
		}
		return new Font(family, style, 1);
	}

	/**
	 * The built-in encoding of the font: the one of its metrics, or of its name.
	 */
	public Encoding getEncoding() {
		FontProgram p = getProgram();
		Encoding enc = p != null ? p.getBuiltInEncoding() : null;
		return enc != null ? enc : Encoding.byName(encodingName);
	}

	public boolean isSymbolic() {
		return !"StandardEncoding".equals(encodingName);
	}

	/**
	 * The program that stands in for the font, read on first use.
	 * 
	 * @return the program, or null when neither a file nor the pdfbox jar has one
	 */
	public synchronized FontProgram getProgram() {
		if (!programRead) {
			programRead = true;
			for (int i = 0; i <= files.length && program == null; i++) {
				try {
					InputStream in;
					if (i < files.length) {
						File f = InstalledFonts.findFile(files[i]);
						in = f != null ? new FileInputStream(f) : null;
					} else
						in = FontEntry.class.getResourceAsStream(LAST_RESORT);
					if (in != null)
						program = new FontProgram(read(in), StandardMetrics.defaultMetrics().getMetrics(name));
				} catch (IOException | RuntimeException e) {
					LicenseValidator.logDebugException(e);
				}
			}
		}
		return program;
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			return StreamUtils.readFully(in);
		} finally {
			in.close();
		}
	}
}
