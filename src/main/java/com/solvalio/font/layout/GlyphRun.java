package com.solvalio.font.layout;

import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The glyphs of one text-showing operator, laid out along the baseline. Strings are added with
 * appendText and the adjustments of a TJ array with appendAdvance; the run is then drawn with
 * render and used for hit testing. Positions are in text space multiplied by the font size,
 * starting at 0; horizontal scaling and the text matrix are applied when drawing.
 */
public abstract class GlyphRun {
	/**
	 * The graphics state the run is laid out in (spacing, font size).
	 */
	protected GraphicsState state;
	/**
	 * Pen position after the last glyph, trailing spacing included.
	 */
	protected double advance;
	/**
	 * Extent of the glyphs, without trailing spacing.
	 */
	protected double width;
	/**
	 * Bounds of the glyphs laid out so far.
	 */
	protected Rectangle2D bounds = new Rectangle2D.Double();
	/**
	 * Properties of the last text added (see CharCodes.getProperties).
	 */
	protected Object properties;
	private int segments;
	/**
	 * Unicode text of each glyph entry, index-aligned with the glyphs; a gap wide enough to part
	 * two words holds a space, other gaps hold nothing.
	 */
	private List<String> glyphText = new ArrayList<String>();

	public GlyphRun(GraphicsState state) {
		this.state = state;
	}

	/**
	 * Lay out a string of the content stream after the glyphs already in the run.
	 */
	protected abstract void addText(char[] text);

	/**
	 * Add a gap entry that starts at the given position; it ends where the next entry starts.
	 */
	protected abstract void addGap(double position);

	/**
	 * Number of glyphs, a gap counting as one.
	 */
	public abstract int getGlyphCount();

	/**
	 * Index of the glyph at a point in run space.
	 */
	public abstract int hitTest(Point2D point);

	/**
	 * Origin of a glyph in run space.
	 */
	public abstract Point2D getGlyphPoint(int index);

	public abstract Rectangle2D getGlyphBounds(int index);

	/**
	 * Union of the bounds of the glyphs at start and end (inclusive).
	 */
	public abstract Rectangle2D getRangeBounds(int start, int end);

	/**
	 * Draw the run and return its advance.
	 */
	public abstract double render(RenderContext rc, Stroke stroke, AffineTransform textMatrix);

	/**
	 * Add a string of the content stream.
	 */
	public void appendText(char[] text) {
		int first = getGlyphCount();
		addText(text);
		String[] parts;
		if (state != null && state.font instanceof PdfFont && ((PdfFont) state.font).getCharMapper() != null)
			parts = ((PdfFont) state.font).getCharMapper().map(text).getUnicodeParts();
		else {
			parts = new String[text.length];
			for (int i = 0; i < text.length; i++)
				parts[i] = String.valueOf(text[i]);
		}
		addGlyphText(first, parts);
	}

	/**
	 * Give the glyphs added since first their text, one part each; the last glyph takes the parts
	 * left over (a code laid out as fewer glyphs).
	 */
	private void addGlyphText(int first, String[] parts) {
		int added = getGlyphCount() - first;
		for (int i = 0; i < added; i++) {
			StringBuffer text = new StringBuffer();
			for (int j = i; j < parts.length && (j == i || i == added - 1); j++)
				text.append(parts[j]);
			glyphText.add(text.toString());
		}
	}

	/**
	 * Add a number of a TJ array, already negated: a positive value moves the next glyph by that
	 * many thousandths of the font size in the writing direction.
	 */
	public void appendAdvance(double thousandths) {
		int first = getGlyphCount();
		addGap(advance);
		advance += thousandths / 1000.0 * (state.font != null ? state.font.getUnitsPerEm() : state.fontSize);
		addGlyphText(first, new String[] { isWordGap(thousandths) ? " " : "" }); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A gap parts two words when it is at least half the width of a space of the font and the text
	 * before it does not already end in whitespace.
	 */
	private boolean isWordGap(double thousandths) {
		String before = getText();
		if (before.length() == 0 || Character.isWhitespace(before.charAt(before.length() - 1)))
			return false;
		double space = 0.25;
		if (state.font != null && state.font.getUnitsPerEm() > 0) {
			double w = state.font.getCharWidth(' ');
			if (w <= 0)
				w = state.font.getDefaultSpaceWidth();
			if (w > 0)
				space = w / state.font.getUnitsPerEm();
		}
		return thousandths / 1000.0 >= space / 2;
	}

	/**
	 * True when text was already added, so the next text starts a new segment.
	 */
	public boolean hasNext() {
		return segments > 0 || advance != 0;
	}

	/**
	 * Mark the start of a new segment of text.
	 */
	public void startSegment() {
		segments++;
	}

	/**
	 * Keep the layout properties of the text being added.
	 */
	public void applyProperties(Object properties) {
		this.properties = properties;
	}

	/**
	 * Advance of the run as a vector in run space: along x for horizontal writing.
	 */
	public double[] getAdvanceVector() {
		return new double[] { advance, 0 };
	}

	/**
	 * Same as getAdvanceVector; the graphics state takes it as the widths of the shown text.
	 */
	public double[] getAdvances() {
		return getAdvanceVector();
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * Height of a line of the run's font: ascent plus descent.
	 */
	public double getHeight() {
		if (state != null && state.font != null)
			return state.font.getAscent() + state.font.getDescent();
		return bounds.getHeight();
	}

	/**
	 * Same as getGlyphCount.
	 */
	public int getCount() {
		return getGlyphCount();
	}

	/**
	 * Same as hitTest.
	 */
	public int findIndex(Point2D.Double point) {
		return hitTest(point);
	}

	/**
	 * Same as getGlyphPoint.
	 */
	public Point2D getPoint(int index) {
		return getGlyphPoint(index);
	}

	/**
	 * Width of a character of the run's font.
	 */
	public double getCharWidth(char c) {
		return state.font.getCharWidth(c);
	}

	/**
	 * Mean width of the glyphs of the run.
	 */
	public double getCharWidth() {
		int count = getGlyphCount();
		return count > 0 ? width / count : width;
	}

	/**
	 * Unicode text of the run.
	 */
	public String getText() {
		return getSubstring(0, glyphText.size());
	}

	/**
	 * Unicode text of the glyphs from start to end (exclusive).
	 */
	public String getSubstring(int start, int end) {
		StringBuffer text = new StringBuffer();
		for (int i = Math.max(start, 0); i < end && i < glyphText.size(); i++)
			text.append(glyphText.get(i));
		return text.toString();
	}

	/**
	 * Index of the glyph that shows the character at a text index.
	 */
	public int toGlyphIndex(int charIndex) {
		int end = 0;
		for (int i = 0; i < glyphText.size(); i++) {
			end += glyphText.get(i).length();
			if (charIndex < end)
				return i;
		}
		return getGlyphCount();
	}
}
