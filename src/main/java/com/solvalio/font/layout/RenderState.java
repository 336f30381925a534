package com.solvalio.font.layout;

/**
 * The widths and layout values a font is created with: the Widths array of a simple font (in
 * units of the font size, or in glyph units for a Type 3 font) with its first and last codes,
 * the missing width of the descriptor (thousandths of the font size, 0 when not set), the
 * descriptor flags, and the offsets of vertical layout.
 */
public class RenderState {
	public int firstChar;
	public int lastChar;
	public double[] widths;
	public int missingWidth;
	public int flags;
	public int offsetX;
	public int offsetY;
	public double[] offsets;

	public RenderState() {
	}
}
