/*
 * Wraps one rendered glyph run from a content-stream operator together with the transforms that
 * place it on the page. The constructor builds pageTransform from the given inverse transform, the
 * text matrix, the text offset, rise and horizontal scale, inverts it for hit tests, and derives
 * the baseline angle and a rotated transform that turns the run back to horizontal. Bounds, quads,
 * paths and text are produced on demand from the glyph run by mapping glyph-space rectangles
 * through those transforms; TextBlock reads the rotated bounds and widths to order runs and decide
 * spacing.
 */
package com.solvalio.pdf.hittest;

import com.solvalio.font.layout.GlyphRun;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.operators.RenderableOperator;
import com.solvalio.pdf.text.TextSegment;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;
import java.util.regex.Pattern;

public class TextRun extends TextNode {
	/**
	 * Result of gs.copy(), passed to the operator each time the glyph run or a segment is
	 * requested.
	 */
	protected GraphicsState source;
	/**
	 * Maps glyph-space coordinates to page space.
	 */
	protected AffineTransform pageTransform;
	protected AffineTransform inversePageTransform;
	/**
	 * pageTransform followed by a rotation by minus the angle, so the run's baseline lies
	 * horizontal; TextBlock compares runs in this space.
	 */
	protected AffineTransform rotatedTransform;
	protected RenderableOperator context;
	private double angle;

	public TextRun(RenderableOperator ctx, GraphicsState gs,
			AffineTransform inverseTransform) {
		this.context = ctx;
		source = gs.copy();
		// Each call below post-multiplies, so a glyph point is first scaled horizontally, then
		// raised by rise, moved by the offset, mapped by the text matrix and finally by
		// inverseTransform.
		pageTransform = new AffineTransform(inverseTransform);
		pageTransform.concatenate(source.getTextMatrix());
		double[] position = source.getOffset();
		pageTransform.translate(position[0], position[1]);
		pageTransform.translate(0, gs.rise);
		pageTransform.scale(gs.textScale, 1);
		try {
			inversePageTransform = pageTransform.createInverse();
		} catch (NoninvertibleTransformException e) {
			// A non-invertible matrix falls back to the identity.
			inversePageTransform = new AffineTransform();
		}
		// computeAngle needs the finished pageTransform and rotatedTransform needs the angle, so
		// these steps must stay after the ones above.
		computeAngle();
		rotatedTransform = new AffineTransform();
		rotatedTransform.rotate(-angle);
		rotatedTransform.concatenate(pageTransform);
	}

	/**
	 * Asks the operator for the glyph run on every call; nothing is cached here.
	 */
	private GlyphRun glyphRun() {
		return context.getGlyphRun(source);
	}

	public Rectangle2D getBounds() {
		return getShape().getBounds2D();
	}

	public Rectangle2D getRotatedBounds() {
		return getRotatedShape().getBounds2D();
	}

	private Shape getRotatedShape() {
		Rectangle2D bounds = glyphRun().getBounds();
		return rotatedTransform.createTransformedShape(bounds);
	}

	public Shape getShape() {
		Rectangle2D bounds = glyphRun().getBounds();
		return pageTransform.createTransformedShape(bounds);
	}

	public int getCharCount() {
		return glyphRun().getCount();
	}

	public double getScaledWidth() {
		return glyphRun().getCharWidth() * pageTransform.getScaleX();
	}

	/**
	 * rotatedTransform has its rotation undone, so its x scale reflects horizontal size even for
	 * tilted text, unlike the x scale of pageTransform.
	 */
	public double getRotatedWidth() {
		return glyphRun().getCharWidth() * rotatedTransform.getScaleX();
	}

	/**
	 * Maps the page point back into glyph space and tests it against the glyph-run bounds there.
	 */
	@Override
	public boolean containsPoint(double x, double y) {
		Point2D.Double point = new Point2D.Double(x, y);
		inversePageTransform.transform(point, point);
		return glyphRun().getBounds().contains(point);
	}

	/**
	 * Accepts indexes from 0 up to the glyph count inclusive, so a position after the last glyph
	 * is valid; anything else gives null.
	 */
	public TextIndex findIndexAt(double x, double y) {
		GlyphRun glyph = glyphRun();
		Point2D.Double point = new Point2D.Double(x, y);
		inversePageTransform.transform(point, point);
		int index = glyph.findIndex(point);
		if (index >= 0 && index <= glyph.getCount()) {
			return new TextIndex(index);
		} else {
			return null;
		}
	}

	/**
	 * With an index, returns the glyph run's point as given, without pageTransform; with null,
	 * returns where the glyph-space origin lands on the page.
	 */
	public Point2D getPointAt(TextIndex ix) {
		Point2D.Double point = new Point2D.Double();
		if (ix != null) {
			return glyphRun().getPoint(ix.index);
		} else {
			pageTransform.transform(point, point);
			return point;
		}
	}

	/**
	 * Maps the rectangle into glyph space and scans glyphs from first to last, returning the first
	 * whose bounds intersect it, or null; findLastIndexIn scans from last to first.
	 */
	public TextIndex findFirstIndexIn(Rectangle2D rectangle) {
		Shape shape = inversePageTransform.createTransformedShape(rectangle);
		GlyphRun glyph = glyphRun();
		for (int i = 0; i < glyph.getCount(); i++) {
			Rectangle2D glyphBounds = glyph.getGlyphBounds(i);
			if (shape.intersects(glyphBounds)) {
				return new TextIndex(i);
			}
		}
		return null;
	}

	public TextIndex findLastIndexIn(Rectangle2D rectangle) {
		Shape shape = inversePageTransform.createTransformedShape(rectangle);
		GlyphRun glyph = glyphRun();
		for (int i = glyph.getCount() - 1; i >= 0; i--) {
			Rectangle2D glyphBounds = glyph.getGlyphBounds(i);
			if (shape.intersects(glyphBounds)) {
				return new TextIndex(i);
			}
		}
		return null;
	}

	/**
	 * Ranges are half-open: from is inclusive, to2 exclusive and clamped to the glyph count, and
	 * an empty range appends nothing. The range's glyph-space rectangle is mapped to page space
	 * and appended with connect set to true.
	 */
	public void appendPath(GeneralPath to, TextIndex from, TextIndex to2) {
		GlyphRun glyph = glyphRun();
		int startIndex = (from != null) ? from.index : 0;
		int endIndex = (to2 != null) ? to2.index : glyph.getCount();
		int glyphCount = glyph.getCount();
		if (endIndex > glyphCount) {
			endIndex = glyphCount;
		}
		if (startIndex >= endIndex) {
			return;
		}
		Rectangle2D rectangle = glyph.getRangeBounds(startIndex, endIndex - 1);
		to.append(pageTransform.createTransformedShape(rectangle), true);
		to.closePath();
	}

	/**
	 * Adds one quad per call with corners ordered max-y left, max-y right, min-y left, min-y right
	 * in glyph space before mapping to page space; TextBlock relies on this order when it traces
	 * outlines.
	 */
	public void collectQuads(Vector store, TextIndex from, TextIndex to2) {
		GlyphRun glyph = glyphRun();
		int startIndex = (from != null) ? from.index : 0;
		int endIndex = (to2 != null) ? to2.index : glyph.getCount();
		int glyphCount = glyph.getCount();
		if (endIndex > glyphCount) {
			endIndex = glyphCount;
		}
		if (startIndex >= endIndex) {
			return;
		}
		Rectangle2D rectangle = glyph.getRangeBounds(startIndex, endIndex - 1);
		Point2D.Double[] quad = new Point2D.Double[4];
		quad[0] = new Point2D.Double(rectangle.getMinX(), rectangle.getMaxY());
		quad[1] = new Point2D.Double(rectangle.getMaxX(), rectangle.getMaxY());
		quad[2] = new Point2D.Double(rectangle.getMinX(), rectangle.getMinY());
		quad[3] = new Point2D.Double(rectangle.getMaxX(), rectangle.getMinY());
		for (int i = 0; i < 4; i++) {
			pageTransform.transform(quad[i], quad[i]);
		}
		store.add(quad);
	}

	@Override
	public void appendText(StringBuffer to, TextIndex from, TextIndex to2) {
		GlyphRun glyph = glyphRun();
		int startIndex = (from != null) ? from.index : 0;
		int endIndex = (to2 != null) ? to2.index : glyph.getCount();
		int glyphCount = glyph.getCount();
		if (endIndex > glyphCount) {
			endIndex = glyphCount;
		}
		if (startIndex >= endIndex) {
			return;
		}
		to.append(glyph.getSubstring(startIndex, endIndex));
	}

	@Override
	public String getText() {
		return glyphRun().getText();
	}

	@Override
	public void appendAllText(StringBuffer to) {
		GlyphRun glyph = glyphRun();
		to.append(glyph.getSubstring(0, glyph.getCount()));
	}

	String getRawText() {
		return glyphRun().getText();
	}

	/**
	 * True when, after leading whitespace, a non-whitespace character follows and the rest holds
	 * no line terminator, because "." excludes line terminators by default.
	 */
	@Override
	public boolean hasText() {
		return getRawText().matches("\\s*\\S.*"); //$NON-NLS-1$
	}

	public double getAngle() {
		return angle;
	}

	/**
	 * Maps both ends of the glyph bounds' min-y edge to page space and takes their direction with
	 * atan2; ends landing at (0,0) and (0,5) give pi/2.
	 */
	private void computeAngle() {
		Rectangle2D bounds = glyphRun().getBounds();
		Point2D.Double p1 = new Point2D.Double(bounds.getMinX(), bounds
				.getMinY());
		Point2D.Double p2 = new Point2D.Double(bounds.getMaxX(), bounds
				.getMinY());
		pageTransform.transform(p1, p1);
		pageTransform.transform(p2, p2);
		angle = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
	}

	@Override
	public void appendSeparator(StringBuffer to, TextNode next) {
		if (next instanceof TextRun) {
			/*
			 * Insert a space if the spacing between runs is "wide enough".
			 */
			if (isSeparatedFrom((TextRun) next)) {
				to.append(' ');
			}
		}
	}

	/**
	 * No space is inferred when either side already has whitespace where they meet. Otherwise the
	 * gap between this run's rotated right edge and other's left edge must be positive and at
	 * least 0.4 of the smaller rotated character width: widths 5 and 6 need a gap of 2 or more.
	 */
	public boolean isSeparatedFrom(TextRun other) {
		String thisText = getRawText();
		String otherText = other.getRawText();
		if (thisText.matches(".*\\s$") || otherText.matches("^\\s.*")) { //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		double thisWidth = getRotatedWidth();
		double otherWidth = other.getRotatedWidth();
		double width = Math.min(thisWidth, otherWidth);
		double space = other.getRotatedBounds().getMinX()
				- getRotatedBounds().getMaxX();
		if (space > 0 && space / width >= 0.4) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isEmpty() {
		if (glyphRun().getCount() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Runs report no positions or matches here; TextBlock implements these over its run list.
	 */
	protected void collectTransformed(Vector store, AffineTransform at) {
	}

	protected void collectMatches(Vector store, Pattern pat, int i) {
	}

	protected void collectMatchesAll(Vector store, Pattern pat) {
	}

	/**
	 * Converts a character offset into this run's text to a glyph index; TextBlock's findOffsetIn
	 * relies on it.
	 */
	public int getOffsetAt(int offset) {
		return glyphRun().toGlyphIndex(offset);
	}

	public void addPosition(Vector store, AffineTransform at) {
		store.add(createPosition(at));
	}

	private TextSegment createPosition(AffineTransform at) {
		TextSegment pos = context.createSegment(source);
		pos.setTransform(combineTransform(at));
		return pos;
	}

	/**
	 * Returns base times pageTransform, so base applies after the run's own placement; a null base
	 * gives a fresh copy of pageTransform.
	 */
	private AffineTransform combineTransform(AffineTransform base) {
		AffineTransform combined = new AffineTransform(pageTransform);
		if (base == null) {
			return combined;
		}
		AffineTransform newTransform = new AffineTransform(base);
		newTransform.concatenate(combined);
		return newTransform;
	}
}
