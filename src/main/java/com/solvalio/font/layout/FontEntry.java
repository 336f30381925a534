package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.Encoding;
import com.solvalio.font.layout.program.FontProgram;

import java.awt.Font;

/**
 * One of the 14 standard fonts: its name, the Java2D family and style that stand in for it, and
 * its built-in encoding. The library carries no programs of the standard fonts, so the program
 * of an entry is drawn by its Java2D face.
 */
public class FontEntry {
	private String name;
	private String family;
	private int style;
	private String encodingName;
	private FontProgram program;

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
	 */
	public FontEntry(String name, String family, int style, String encodingName) {
		this.name = name;
		this.family = family;
		this.style = style;
		this.encodingName = encodingName;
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
	 * The built-in encoding of the font.
	 */
	public Encoding getEncoding() {
		return Encoding.byName(encodingName);
	}

	public boolean isSymbolic() {
		return !"StandardEncoding".equals(encodingName);
	}

	/**
	 * The program of the font, created on first use.
	 */
	public synchronized FontProgram getProgram() {
		if (program == null)
			program = new FontProgram(getAwtFont(), getEncoding());
		return program;
	}
}
