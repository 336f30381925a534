package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharCodes;
import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A glyph run laid out one glyph at a time. Subclasses add each glyph with its position to the
 * two index-aligned lists, glyphs and positions; a gap adds a position with an empty glyph.
 */
public abstract class GlyphLayoutBase extends GlyphRun {
	/**
	 * Start positions (Double) of the entries.
	 */
	protected Vector positions = new Vector();
	/**
	 * The glyph of each entry, as the subclass draws it.
	 */
	protected Vector glyphs = new Vector();
	/**
	 * Mapper of the strings added, taken from getOwner on first use.
	 */
	protected CharMapper charMapper;
	/**
	 * End of the advance of the last glyph, before its spacing.
	 */
	protected double penPosition;

	public GlyphLayoutBase(GraphicsState state) {
		super(state);
	}

	/**
	 * Add a glyph.
	 * 
	 * @param input
	 *            the char of the string
	 * @param mapped
	 *            its character code
	 */
	protected abstract void addGlyph(char input, char mapped);

	/**
	 * Add an entry without a glyph that starts at the given position.
	 */
	protected abstract void addPosition(double position);

	/**
	 * Width of a character in run units.
	 */
	protected abstract double charWidth(char c);

	/**
	 * Draw the entries and return the advance.
	 */
	public abstract double drawLayout(RenderContext rc, Stroke stroke, AffineTransform textMatrix);

	protected abstract Font2 getFont();

	protected abstract int getMode();

	protected abstract CharMapper getOwner();

	protected abstract boolean isVertical();

	/**
	 * Advance of a glyph whose program gives the width w, through the font's widths.
	 */
	public double glyphAdvance(char c, double w) {
		return getFont().glyphAdvance(c, w);
	}

	protected void addText(char[] text) {
		if (charMapper == null)
			charMapper = getOwner();
		CharCodes codes = charMapper.map(text);
		applyProperties(codes.getProperties());
		char[] mapped = codes.getCodeChars(false);
		for (int i = 0; i < mapped.length; i++)
			addGlyph(i < text.length ? text[i] : mapped[i], mapped[i]);
		width = penPosition;
		bounds = new Rectangle2D.Double(0, -getFont().getDescent(), width, getHeight());
	}

	protected void addGap(double position) {
		addPosition(position);
	}

	public double render(RenderContext rc, Stroke stroke, AffineTransform textMatrix) {
		return drawLayout(rc, stroke, textMatrix);
	}

	public int getGlyphCount() {
		return positions.size();
	}

	private double position(int index) {
		return ((Double) positions.get(index)).doubleValue();
	}

	/**
	 * End of an entry: the start of the next one, or the advance for the last.
	 */
	private double end(int index) {
		return index + 1 < positions.size() ? position(index + 1) : advance;
	}

	public int hitTest(Point2D point) {
		double hit = isVertical() ? -point.getY() : point.getX();
		for (int i = 0; i < positions.size(); i++) {
			if (hit < (position(i) + end(i)) / 2)
				return i;
		}
		return positions.size();
	}

	public Point2D getGlyphPoint(int index) {
		if (index < 0 || index >= positions.size())
			return new Point2D.Double(advance, 0);
		return new Point2D.Double(position(index), 0);
	}

	public Rectangle2D getGlyphBounds(int index) {
		if (index < 0 || index >= positions.size())
			return new Rectangle2D.Double();
		return new Rectangle2D.Double(position(index), -getFont().getDescent(), end(index) - position(index), getHeight());
	}

	public Rectangle2D getRangeBounds(int start, int end) {
		Rectangle2D result = getGlyphBounds(start);
		result.add(getGlyphBounds(end));
		return result;
	}
}
