package com.solvalio.pdf.hittest;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A node of the text tree of a page: a run of text, or a group of nodes (a line-like block, a
 * region). Locations inside a node are TextIndex values; groups nest them through their Hit
 * subclass. Leaves and groups each override the half of the paired methods that fits them
 * (appendText or appendRange, containsPoint or contains); the other half reaches it through the
 * defaults here. The geometric defaults work on the outline the node gives through collectQuads,
 * in page space; the location defaults are those of a leaf, a TextRun.
 */
public abstract class TextNode {
	/**
	 * The line break appended between lines
	 */
	protected char lineBreak = '\n';

	/**
	 * A location inside a node: the index of a glyph in a run, or of a child in a group
	 */
	public static class TextIndex {
		public int index;

		/**
		 * Constructor
		 * 
		 * @param index
		 *            the index
		 */
		public TextIndex(int index) {
			this.index = index;
		}

		/**
		 * Create a copy of this location
		 * 
		 * @return the copy
		 */
		public TextIndex copy() {
			return new TextIndex(index);
		}

		/**
		 * Equal only to a location of the same kind with the same index
		 * 
		 * @param loc
		 *            the other location
		 * @return true if the same
		 */
		public boolean sameAs(TextIndex loc) {
			return loc != null && loc.getClass() == getClass() && loc.index == index;
		}

		/**
		 * Check whether this location comes before another one
		 * 
		 * @param loc
		 *            the other location
		 * @return true if this index is lower; false for null
		 */
		public boolean isBefore(TextIndex loc) {
			return loc != null && index < loc.index;
		}

		public String toString() {
			return Integer.toString(index);
		}
	}

	/**
	 * Append all the text of this node
	 * 
	 * @param to
	 *            the buffer
	 */
	public void appendAllText(StringBuffer to) {
		appendText(to, null, null);
	}

	/**
	 * Append all the text of this node: the same as appendAllText()
	 * 
	 * @param to
	 *            the buffer
	 */
	public void appendTo(StringBuffer to) {
		appendAllText(to);
	}

	/**
	 * Append the text between two locations; null means the start or the end of the node. The same
	 * as appendRange(), for nodes that override that one.
	 * 
	 * @param to
	 *            the buffer
	 * @param from
	 *            the first location
	 * @param to2
	 *            the location the text ends before
	 */
	public void appendText(StringBuffer to, TextIndex from, TextIndex to2) {
		appendRange(to, from, to2);
	}

	/**
	 * Append the text between two locations; null means the start or the end of the node. The same
	 * as appendText(), for nodes that override that one.
	 * 
	 * @param to
	 *            the buffer
	 * @param from
	 *            the first location
	 * @param to2
	 *            the location the text ends before
	 */
	public void appendRange(StringBuffer to, TextIndex from, TextIndex to2) {
		appendText(to, from, to2);
	}

	/**
	 * Append a line break
	 * 
	 * @param to
	 *            the buffer
	 */
	public void appendLineBreak(StringBuffer to) {
		to.append(lineBreak);
	}

	/**
	 * Append what separates this node from the next one. Nothing by default.
	 * 
	 * @param to
	 *            the buffer
	 * @param next
	 *            the next node, or null at the end
	 */
	public void appendSeparator(StringBuffer to, TextNode next) {
	}

	/**
	 * Get all the text of this node
	 * 
	 * @return the text
	 */
	public String getText() {
		StringBuffer text = new StringBuffer();
		appendAllText(text);
		return text.toString();
	}

	/**
	 * Check whether the node has text other than whitespace
	 * 
	 * @return true if it has
	 */
	public boolean hasText() {
		return getText().trim().length() > 0;
	}

	/**
	 * Check whether the node has no text at all
	 * 
	 * @return true if empty
	 */
	public boolean isEmpty() {
		return getText().length() == 0;
	}

	/**
	 * Check whether the node takes part in hit testing and selection
	 * 
	 * @return true if it is not empty
	 */
	public boolean isValid() {
		return !isEmpty();
	}

	/**
	 * Check whether the node is laid out in columns. A single node is not.
	 * 
	 * @return false
	 */
	public boolean isColumnar() {
		return false;
	}

	/**
	 * Get the transform of this node's own space into its parent's, or null if it has none
	 * 
	 * @return null
	 */
	public AffineTransform getTransform() {
		return null;
	}

	/**
	 * Append the outline of the text between two locations to a path
	 * 
	 * @param to
	 *            the path
	 * @param from
	 *            the first location, or null for the start
	 * @param to2
	 *            the location the outline ends before, or null for the end
	 */
	public abstract void appendPath(GeneralPath to, TextIndex from, TextIndex to2);

	/**
	 * Append the outline of the text between two locations to a path: the same as appendPath()
	 * 
	 * @param to
	 *            the path
	 * @param from
	 *            the first location, or null for the start
	 * @param to2
	 *            the location the outline ends before, or null for the end
	 */
	public void appendPathRange(GeneralPath to, TextIndex from, TextIndex to2) {
		appendPath(to, from, to2);
	}

	/**
	 * Collect the corner quadrilaterals (Point2D.Double[4]) of the text between two locations
	 * 
	 * @param store
	 *            the list to add to
	 * @param from
	 *            the first location, or null for the start
	 * @param to2
	 *            the location the text ends before, or null for the end
	 */
	public abstract void collectQuads(Vector store, TextIndex from, TextIndex to2);

	/**
	 * Collect the text positions of this node, mapped through a transform
	 * 
	 * @param store
	 *            the list to add to
	 * @param at
	 *            the transform, or null
	 */
	protected abstract void collectTransformed(Vector store, AffineTransform at);

	/**
	 * Collect the matches of a pattern, with their context
	 * 
	 * @param store
	 *            the list to add to
	 * @param pattern
	 *            the pattern
	 * @param pageIndex
	 *            the page number reported with each match
	 */
	protected abstract void collectMatches(Vector store, Pattern pattern, int pageIndex);

	/**
	 * Collect the positions of all matches of a pattern
	 * 
	 * @param store
	 *            the list to add to
	 * @param pattern
	 *            the pattern
	 */
	protected abstract void collectMatchesAll(Vector store, Pattern pattern);

	/**
	 * Collect the runs of text between two locations
	 * 
	 * @param runs
	 *            the list to add to
	 * @param from
	 *            the first location, or null for the start
	 * @param to2
	 *            the location the text ends before, or null for the end
	 */
	public void collectRange(Vector runs, TextIndex from, TextIndex to2) {
		runs.add(this);
	}

	/**
	 * Check whether the node contains a point: the same as containsPoint(), for nodes that override
	 * that one
	 * 
	 * @param px
	 *            x of the point
	 * @param py
	 *            y of the point
	 * @return true if contained
	 */
	public boolean contains(double px, double py) {
		return containsPoint(px, py);
	}

	/**
	 * Check whether the node contains a point: the same as contains(), for nodes that override that
	 * one
	 * 
	 * @param px
	 *            x of the point
	 * @param py
	 *            y of the point
	 * @return true if contained
	 */
	public boolean containsPoint(double px, double py) {
		return contains(px, py);
	}

	/**
	 * Check whether the node's vertical extent, in its reading direction, covers a point
	 * 
	 * @param px
	 *            x of the point
	 * @param py
	 *            y of the point
	 * @return true if covered
	 */
	public boolean coversY(double px, double py) {
		return projectPoint(px, py).y == 0;
	}

	/**
	 * Get the distance from a point to the node
	 * 
	 * @param px
	 *            x of the point
	 * @param py
	 *            y of the point
	 * @return the distance
	 */
	public double distance(double px, double py) {
		Point2D.Double p = projectPoint(px, py);
		return Math.sqrt(p.x * p.x + p.y * p.y);
	}

	/**
	 * Project a point into the node's reading frame: the offset from the point to the node, x along
	 * the baseline (negative when the node lies before the point), y across it (negative when the
	 * node lies above the point), 0 where the node covers the point
	 * 
	 * @param px
	 *            x of the point
	 * @param py
	 *            y of the point
	 * @return the projected point
	 */
	public Point2D.Double projectPoint(double px, double py) {
		Vector quads = new Vector();
		collectQuads(quads, null, null);
		if (quads.isEmpty())
			return new Point2D.Double(Double.MAX_VALUE, Double.MAX_VALUE);
		// The reading frame is levelled by the angle of the first baseline (lower left to lower
		// right corner).
		Point2D.Double[] first = (Point2D.Double[]) quads.get(0);
		AffineTransform level = AffineTransform.getRotateInstance(-Math.atan2(first[3].y - first[2].y, first[3].x - first[2].x));
		Rectangle2D box = null;
		for (int i = 0; i < quads.size(); i++) {
			Point2D.Double[] quad = (Point2D.Double[]) quads.get(i);
			for (int j = 0; j < quad.length; j++) {
				Point2D p = level.transform(quad[j], null);
				if (box == null)
					box = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
				else
					box.add(p);
			}
		}
		Point2D p = level.transform(new Point2D.Double(px, py), null);
		// Offsets from the point to the node: x positive when the node lies after the point, y
		// negative when the node lies above it (y grows upward on the page).
		double x = p.getX() < box.getMinX() ? box.getMinX() - p.getX() : p.getX() > box.getMaxX() ? box.getMaxX() - p.getX() : 0;
		double y = p.getY() < box.getMinY() ? p.getY() - box.getMinY() : p.getY() > box.getMaxY() ? p.getY() - box.getMaxY() : 0;
		return new Point2D.Double(x, y);
	}

	/**
	 * Check whether the node intersects a rectangle
	 * 
	 * @param r
	 *            the rectangle
	 * @return true if it does
	 */
	public boolean intersects(Rectangle2D r) {
		GeneralPath outline = new GeneralPath();
		appendPath(outline, null, null);
		return outline.intersects(r);
	}

	/**
	 * Find the location nearest to a point
	 * 
	 * @param px
	 *            x of the point
	 * @param py
	 *            y of the point
	 * @return the location
	 */
	public TextIndex hitTestSorted(double px, double py) {
		return ((TextRun) this).findIndexAt(px, py);
	}

	/**
	 * Find the first location inside a rectangle
	 * 
	 * @param r
	 *            the rectangle
	 * @return the location, or null if none
	 */
	public TextIndex firstHitIn(Rectangle2D r) {
		return ((TextRun) this).findFirstIndexIn(r);
	}

	/**
	 * Find the last location inside a rectangle
	 * 
	 * @param r
	 *            the rectangle
	 * @return the location, or null if none
	 */
	public TextIndex lastHitIn(Rectangle2D r) {
		return ((TextRun) this).findLastIndexIn(r);
	}

	/**
	 * Get the point of a location, in page space
	 * 
	 * @param loc
	 *            the location
	 * @return the point
	 */
	public Point2D pointAt(TextIndex loc) {
		// getPointAt gives a glyph's point in the run's own space, so it is mapped to the page here
		TextRun run = (TextRun) this;
		return loc == null ? run.getPointAt(null) : run.pageTransform.transform(run.getPointAt(loc), null);
	}
}
