package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.text.TextSegment;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * The glyphs of a font: measures, lays out and draws the strings of a content stream for a
 * Font2, which keeps the PDF metrics (widths) and encoding. AwtFont draws through the Java2D
 * font sub-system.
 */
public interface Glyph {
	/**
	 * Draw text and return its advance, character and word spacing included.
	 */
	public double drawText(char[] text, RenderContext rc, Stroke stroke, AffineTransform transform);

	/**
	 * Width of the text in the given state, horizontal scaling applied.
	 */
	public double measureWidth(char[] text, GraphicsState state);

	/**
	 * Same as measureWidth.
	 */
	public default double textWidth(char[] text, GraphicsState state) {
		return measureWidth(text, state);
	}

	/**
	 * Lay out the text as a segment whose positions and metrics are per unit of font size.
	 */
	public TextSegment createMetrics(char[] text, GraphicsState state);

	/**
	 * Same as createMetrics.
	 */
	public default TextSegment layoutText(char[] text, GraphicsState state) {
		return createMetrics(text, state);
	}

	/**
	 * A glyph run for the text of one text-showing operator.
	 */
	public GlyphRun createLayout(GraphicsState state);

	public boolean canDisplay(String text);

	public double getAscent();

	public double getDescent();

	public double getLineHeight();

	public float getFontSize();

	public double getCharWidth(char c);

	public int getMode();

	public AffineTransform applyTransform(AffineTransform transform);

	/**
	 * The same glyphs for another font, mapper and size.
	 */
	public Glyph deriveFont(Font2 metrics, CharMapper charMapper, float fontSize);

	public void setMetrics(Font2 metrics);

	public void setCharMapper(CharMapper charMapper);
}
