package com.solvalio.font.layout;

import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.text.TextSegment;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * A font of a PDF document at a given size: its name, encoding and widths, and the glyphs that
 * draw it. Widths, ascent and descent are in text space units multiplied by the font size, so a
 * width of 500 thousandths at size 12 is 6; getUnitsPerEm gives the size of one em in the same
 * units. Several names of the same member are kept for the callers that use them.
 */
public abstract class Font2 {
	/**
	 * Name of the font (the BaseFont of the dictionary).
	 */
	public abstract String getName();

	/**
	 * Same as getName.
	 */
	public String getBaseFontName() {
		return getName();
	}

	/**
	 * Size of the font.
	 */
	public abstract float getScale();

	/**
	 * Same as getScale.
	 */
	public float getFontSize() {
		return getScale();
	}

	/**
	 * Same as getScale.
	 */
	public float getSize() {
		return getScale();
	}

	/**
	 * Size of one em in the units of the widths: the font size.
	 */
	public double getUnitsPerEm() {
		return getScale();
	}

	/**
	 * The same font at another size.
	 */
	public abstract Font2 derive(float size);

	/**
	 * Same as derive.
	 */
	public Font2 deriveFont(float size) {
		return derive(size);
	}

	/**
	 * Same as derive.
	 */
	public Font2 deriveSize(float size) {
		return derive(size);
	}

	/**
	 * Height above the baseline.
	 */
	public abstract double getTop();

	/**
	 * Depth below the baseline, positive.
	 */
	public abstract double getBottom();

	/**
	 * Same as getTop.
	 */
	public double getAscent() {
		return getTop();
	}

	/**
	 * Same as getBottom.
	 */
	public double getDescent() {
		return getBottom();
	}

	/**
	 * Ascent plus descent.
	 */
	public double getBoxHeight() {
		return getTop() + getBottom();
	}

	/**
	 * Same as getBoxHeight.
	 */
	public double getHeight() {
		return getBoxHeight();
	}

	/**
	 * Distance between the baselines of two lines.
	 */
	public abstract double getLineHeight();

	/**
	 * Space a line keeps above its ascent: the line height minus ascent and descent.
	 */
	public double getInset() {
		return getLineHeight() - getBoxHeight();
	}

	/**
	 * Width of a character code.
	 */
	public abstract double charWidth(char c);

	/**
	 * Same as charWidth.
	 */
	public double getCharWidth(char c) {
		return charWidth(c);
	}

	/**
	 * Width of a character code from the font's widths, or the given width when the font has none
	 * for the code.
	 */
	public double getWidth(char c, double glyphWidth) {
		return adjustedWidth(c, glyphWidth);
	}

	/**
	 * Width of a character code from the font's widths, or the given width when the font has none
	 * for the code.
	 */
	protected abstract double adjustedWidth(char c, double width);

	/**
	 * Advance of a glyph whose program gives the width w.
	 */
	public double glyphAdvance(char c, double w) {
		return adjustedWidth(c, w);
	}

	/**
	 * Width used for a glyph the font has no width for.
	 */
	public abstract double getDefaultWidth();

	/**
	 * Same as getDefaultWidth; used when the space has no width.
	 */
	public double getDefaultSpaceWidth() {
		return getDefaultWidth();
	}

	/**
	 * Width of a string of the content stream in the given state, spacing and horizontal scaling
	 * applied.
	 */
	public abstract double textWidth(char[] text, GraphicsState state);

	/**
	 * Same as textWidth.
	 */
	public double measureText(char[] text, GraphicsState state) {
		return textWidth(text, state);
	}

	/**
	 * Same as textWidth.
	 */
	public double getWidth(char[] text, GraphicsState state) {
		return textWidth(text, state);
	}

	/**
	 * Lay out a string of the content stream as a text segment.
	 */
	public abstract TextSegment layoutText(char[] text, GraphicsState state);

	/**
	 * A glyph run for a text-showing operator.
	 */
	public abstract GlyphRun createLayout(GraphicsState state);

	/**
	 * Same as createLayout.
	 */
	public GlyphRun createGlyphRun(GraphicsState state) {
		return createLayout(state);
	}

	/**
	 * Draw a string of the content stream and return its advance.
	 */
	public abstract double drawText(char[] text, RenderContext rc, Stroke stroke, AffineTransform textMatrix);

	/**
	 * Same as drawText.
	 */
	public double draw(char[] text, RenderContext rc, Stroke stroke, AffineTransform textMatrix) {
		return drawText(text, rc, stroke, textMatrix);
	}

	/**
	 * Writing mode, 0 horizontal and 1 vertical.
	 */
	public abstract int getWritingMode();

	/**
	 * Encode Unicode text into the bytes of a content-stream string for this font.
	 * 
	 * @param strict
	 *            true returns null when a character cannot be encoded
	 */
	public abstract byte[] encode(String text, boolean strict);

	/**
	 * True when the font can encode and show the text.
	 */
	public abstract boolean canEncode(String text);

	/**
	 * Same as canEncode(String).
	 */
	public boolean canEncode(char[] text) {
		return canEncode(new String(text));
	}

	/**
	 * Draw through the Java2D font sub-system.
	 */
	public abstract void setAwtFont(AwtFont font);

	/**
	 * Draw through an embedded font program.
	 */
	public abstract void setEmbeddedFont(EmbeddedSimpleFont font);

	public abstract void setLoaded(boolean loaded);

	public abstract boolean isLoaded();

	/**
	 * Offsets of vertical layout: horizontal and vertical offset and per-glyph offsets.
	 */
	public abstract void setOffsets(int offsetX, int offsetY, double[] offsets);
}
