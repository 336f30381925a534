/*
 * Groups text runs that sit on one line, keeps them ordered by their left edge in the rotated
 * space, and decides whether two such groups belong together. Merging is scored from horizontal
 * gaps, vertical overlap and height similarity. tryMerge copies one block and absorb interleaves
 * the other's runs into the copy, unions both bounds and recomputes the average character width
 * and angle. For hit testing and search, collectQuads and appendPath turn a Hit range into per-run
 * quads and one outline, and collectMatches maps regex offsets in the block text back to run and
 * glyph indexes through findOffsetIn and findRunAt.
 */
package com.solvalio.pdf.hittest;

import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A line-like group of runs kept in left-edge order. The y and x accessors read lineBounds, the
 * rotated space; getBounds returns page space.
 */
public class TextBlock extends PathGroup implements Region {
	/**
	 * TextRun elements sorted by rotated left edge; absorb depends on both lists being sorted when
	 * it interleaves them.
	 */
	protected List runs = new ArrayList();
	/**
	 * Union of the runs' page-space bounds.
	 */
	protected Rectangle2D bounds;
	/**
	 * Union of the runs' bounds in the rotated space; every x and y accessor and the line height
	 * read this rectangle.
	 */
	protected Rectangle2D lineBounds;
	/**
	 * Character-count-weighted mean of the runs' rotated character widths, also reported as the
	 * region weight.
	 */
	protected double averageWidth = 0;
	protected int charCount = 0;
	/**
	 * Plain mean of the runs' angles in radians.
	 */
	protected double angle = 0;

	@Override
	public String toString() {
		return "<<<T>>>" + super.toString() + "<<</T>>>\n";
	}

	public TextBlock(TextRun run) {
		runs.add(run);
		bounds = run.getBounds();
		lineBounds = run.getRotatedBounds();
		angle = run.getAngle();
		recomputeStats();
	}

	/**
	 * Only copy uses this, and it fills every field itself.
	 */
	private TextBlock() {
	}

	/**
	 * The copy gets its own run list and bound rectangles but shares the TextRun objects, so
	 * absorbing into the copy leaves this block unchanged.
	 */
	public TextBlock copy() {
		TextBlock varBlock = new TextBlock();
		varBlock.runs.addAll(runs);
		varBlock.bounds = (Rectangle2D) bounds.clone();
		varBlock.lineBounds = (Rectangle2D) lineBounds.clone();
		varBlock.averageWidth = averageWidth;
		varBlock.charCount = charCount;
		varBlock.angle = angle;
		return varBlock;
	}

	/**
	 * Weights each run's rotated character width by its character count: 2 characters of width 4
	 * and 6 of width 6 give (8 + 36) / 8 = 5.5. The angle is not weighted.
	 */
	private void recomputeStats() {
		Iterator iter = runs.iterator();
		charCount = 0;
		double average = 0;
		double angleSum = 0;
		while (iter.hasNext()) {
			TextRun run = (TextRun) iter.next();
			int runCount = run.getCharCount();
			charCount += runCount;
			average += runCount * run.getRotatedWidth();
			angleSum += run.getAngle();
		}
		angle = angleSum / runs.size();
		averageWidth = average / charCount;
	}

	public double getAverageWidth() {
		return averageWidth;
	}

	/**
	 * Averages three scores and accepts at 0.9 or more: scores 1, 1 and 0.9 give about 0.97 and
	 * merge, while 1, 0.9 and 0.5 give 0.8 and do not. A null other fails the instanceof test and
	 * gives false.
	 */
	private boolean isMergeable(TextBlock other, Rectangle2D sameLine) {
		if (!(other instanceof TextBlock)) {
			return false;
		}
		double char1 = Math.min(getAverageWidth(), other.getAverageWidth());
		double hscore = horizontalScore(other, char1, sameLine);
		double vscore = verticalOverlap(this, other);
		double sscore = sizeSimilarity(this, other);
		if ((hscore / 3 + vscore / 3 + sscore / 3) >= 0.9) {
			return true;
		}
		return false;
	}

	/**
	 * Scores the smaller height over the larger: above 0.5 scores 1, above 0.3 scores 0.9, below
	 * that it falls linearly, so heights 3 and 12 give ratio 0.25 and 0.9 * 0.25 / 0.3 = 0.75.
	 */
	private double sizeSimilarity(TextBlock block1, TextBlock block2) {
		double top1 = block1.getMinY();
		double bot1 = block1.getMaxY();
		double top2 = block2.getMinY();
		double bot2 = block2.getMaxY();
		double height1 = bot1 - top1;
		double height2 = bot2 - top2;
		// This seeks to penalize significant differences in font size
		double heightRatio = Math.min(height1, height2)
				/ Math.max(height1, height2);
		if (heightRatio > 0.5) {
			return 1;
		}
		if (heightRatio > 0.3) {
			return 0.9;
		}
		return 0.9 * (heightRatio / 0.3);
	}

	/**
	 * Divides the shared y extent by the smaller height; heights 10 and 4 sharing 1 unit give 0.25
	 * and a score of 0.75. A vertical gap makes the shared extent negative, so the score turns
	 * negative and pulls the merge average down.
	 */
	private double verticalOverlap(TextBlock block1, TextBlock block2) {
		double top1 = block1.getMinY();
		double bot1 = block1.getMaxY();
		double top2 = block2.getMinY();
		double bot2 = block2.getMaxY();
		// This seeks to measure the overlap of the two blocks
		double top = Math.max(top1, top2);
		double bot = Math.min(bot1, bot2);
		double height1 = bot1 - top1;
		double height2 = bot2 - top2;
		double heightRatio = (bot - top) / Math.min(height1, height2);
		if (heightRatio >= 0.5) {
			return 1;
		}
		if (heightRatio >= 0.3) {
			return 0.9;
		}
		return 0.9 * (heightRatio / 0.3);
	}

	/**
	 * When sameLine is given and the test below passes with a positive char1, the score is 1 at
	 * once. Otherwise the runs of both blocks are walked in left-edge order like a merge, each
	 * point where the order passes from a run of one block to a run of the other is scored by the
	 * gap between them, and the mean over those points is returned.
	 */
	private double horizontalScore(TextBlock other, double char1,
			Rectangle2D sameLine) {
		if (sameLine != null) {
			// Both blocks keep a margin of more than one character to the line bounds
			double a1 = sameLine.getMinX();
			double b1 = sameLine.getMaxX();
			double a2 = other.getMaxX();
			double b2 = getMaxX();
			double a = Math.min(a2, b2);
			double b = Math.max(other.getMinX(), getMinX());
			if (a - a1 > char1 && b1 - b > char1 && char1 > 0) {
				return 1;
			}
		}
		List list1 = runs;
		List list2 = other.runs;
		Iterator iter1 = list1.iterator();
		Iterator iter2 = list2.iterator();
		// Each block holds at least one run from its constructor and absorb only adds runs, so
		// these first next calls find an element.
		TextRun run1 = (TextRun) iter1.next();
		TextRun run2 = (TextRun) iter2.next();
		double hScore = 0;
		int pair = 0;
		// Trace: block A has runs starting at 0 and 20, block B one at 10. A's first run comes
		// before B's and A's next starts after 10, so the gap from A's first right edge to 10 is
		// scored; then B has no next run, so the gap from B's right edge to 20 is scored, and pair
		// ends at 2.
		while (run1 != null && run2 != null) {
			if (run1.getRotatedBounds().getMinX() < run2.getRotatedBounds()
					.getMinX()) {
				if (iter1.hasNext()) {
					TextRun next = (TextRun) iter1.next();
					if (next.getRotatedBounds().getMinX() > run2
							.getRotatedBounds().getMinX()) {
						hScore += gapScore(run2.getRotatedBounds().getMinX()
								- run1.getRotatedBounds().getMaxX(), char1);
						pair++;
					}
					run1 = next;
					continue;
				} else {
					hScore += gapScore(run2.getRotatedBounds().getMinX()
							- run1.getRotatedBounds().getMaxX(), char1);
					pair++;
					run1 = null;
					continue;
				}
			} else {
				if (iter2.hasNext()) {
					TextRun next = (TextRun) iter2.next();
					if (next.getRotatedBounds().getMinX() > run1
							.getRotatedBounds().getMinX()) {
						hScore += gapScore(run1.getRotatedBounds().getMinX()
								- run2.getRotatedBounds().getMaxX(), char1);
						pair++;
					}
					run2 = next;
					continue;
				} else {
					hScore += gapScore(run1.getRotatedBounds().getMinX()
							- run2.getRotatedBounds().getMaxX(), char1);
					pair++;
					run2 = null;
					continue;
				}
			}
		}
		assert pair > 0;
		return hScore / pair;
	}

	/**
	 * Measures the gap in average character widths: one width scores 1, two score 0.9, four score
	 * 0.5 and six or more 0. Negative gaps, where runs overlap, get narrower bands reaching down
	 * to -2 widths.
	 */
	private double gapScore(double gap, double width) {
		double scale = gap / width;
		if (scale > -0.25 && scale < 1.5) {
			return 1;
		} else if (scale > -0.5 && scale < 2.5) {
			return 0.9;
		} else if (scale > -2 && scale < 5) {
			return 0.5;
		} else {
			return 0;
		}
	}

	private List getRunList() {
		return runs;
	}

	/**
	 * Returns the total character count over all runs, not the number of runs.
	 */
	public int getRunCount() {
		return charCount;
	}

	public double getLineHeight() {
		return lineBounds.getHeight();
	}

	@Override
	public List children() {
		return runs;
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	@Override
	public void appendLineBreak(StringBuffer to) {
		to.append(lineBreak);
	}

	public double getBlockAngle() {
		return angle;
	}

	/**
	 * One line break before another TextBlock, two before any other node, nothing when next is
	 * null.
	 */
	@Override
	public void appendSeparator(StringBuffer to, TextNode next) {
		if (next instanceof TextBlock) {
			to.append(lineBreak);
		} else if (next != null) {
			to.append(String.valueOf(lineBreak) + lineBreak);
		}
	}

	public double getMinX() {
		return lineBounds.getMinX();
	}

	public double getMaxX() {
		return lineBounds.getMaxX();
	}

	public double getWeight() {
		return averageWidth;
	}

	public Region mergeWith(Region other) {
		return other.joinBlock(this);
	}

	public Region mergeOther(Region other) {
		return other.joinBlockAlt(this);
	}

	public double getMinY() {
		return lineBounds.getMinY();
	}

	public double getMaxY() {
		return lineBounds.getMaxY();
	}

	/**
	 * A tenth of the rotated line height, for example 1.2 for a 12-unit line.
	 */
	public double getPadding() {
		return lineBounds.getHeight() * 0.1;
	}

	/**
	 * Does not merge the lines here; it hands the argument and then this block to
	 * BlockMerger.create.
	 */
	public Region joinBlock(TextBlock other) {
		return BlockMerger.create(other, this);
	}

	/**
	 * Tries a line merge with the argument as the base block and no line bounds; null when the
	 * blocks do not score as mergeable.
	 */
	public Region joinBlockAlt(TextBlock other) {
		return other.tryMerge(this, null);
	}

	/**
	 * The block with the smaller or equal left edge is the one copied, and ties go to other;
	 * neither input is changed.
	 */
	public TextBlock mergeAt(TextBlock other, Rectangle2D same) {
		if (other.getMinX() <= getMinX()) {
			return other.tryMerge(this, same);
		}
		return tryMerge(other, same);
	}

	/**
	 * Returns a new merged block or null; only the copy absorbs, so this and other stay as they
	 * were.
	 */
	private TextBlock tryMerge(TextBlock other, Rectangle2D sameLine) {
		if (isMergeable(other, sameLine)) {
			TextBlock varBlock = copy();
			varBlock.absorb(other);
			return varBlock;
		}
		return null;
	}

	/**
	 * Returns the split itself when it accepts this block, otherwise null; splitOther behaves the
	 * same way.
	 */
	public Region splitWith(BlockSplit split) {
		if (split.tryAdd(this)) {
			return split;
		} else {
			return null;
		}
	}

	public BlockMerger toMerger() {
		return new BlockMerger(this);
	}

	public BlockSplit getSplit() {
		BlockMerger merger = toMerger();
		return merger.toSplit();
	}

	public Region combineWithMerger(BlockMerger merger) {
		boolean ok = merger.tryAdd(this, null);
		if (ok) {
			return merger;
		}
		return null;
	}

	/**
	 * Same as combineWithMerger: both add this block without line bounds.
	 */
	public Region combineWithMergerAlt(BlockMerger merger) {
		boolean ok = merger.tryAdd(this, null);
		if (ok) {
			return merger;
		}
		return null;
	}

	public Region splitOther(BlockSplit split) {
		if (split.tryAdd(this)) {
			return split;
		} else {
			return null;
		}
	}

	/**
	 * Left edges 0 and 30 in one list and 10 and 40 in the other yield 0, 10, 30, 40. After each
	 * comparison the iterator whose run was not taken steps back, so one run is consumed per pass.
	 * The result is sorted only if both inputs are, and the method returns true in every case.
	 */
	public boolean absorb(TextBlock other) {
		// Interleave both run lists ordered by their left edge
		List merged = new ArrayList();
		ListIterator iter1 = runs.listIterator();
		ListIterator iter2 = other.getRunList().listIterator();
		while (iter1.hasNext() && iter2.hasNext()) {
			TextRun run1 = (TextRun) iter1.next();
			TextRun run2 = (TextRun) iter2.next();
			if (run1.getRotatedBounds().getMinX() < run2.getRotatedBounds()
					.getMinX()) {
				merged.add(run1);
				// Step back so run2 is compared again with run1's successor.
				iter2.previous();
				continue;
			}
			merged.add(run2);
			iter1.previous();
		}
		while (iter1.hasNext()) {
			merged.add(iter1.next());
		}
		while (iter2.hasNext()) {
			merged.add(iter2.next());
		}
		runs = merged;
		// Unions are kept rather than rebuilt from the runs, which stays correct because runs are
		// only ever added.
		bounds = bounds.createUnion(other.getBounds());
		lineBounds = lineBounds.createUnion(other.getRotatedBounds());
		recomputeStats();
		return true;
	}

	/**
	 * Non-text regions give null; for text blocks this is mergeAt with the given line bounds, as
	 * is the Alt variant.
	 */
	public Region matchWithBounds(Region current, Rectangle2D sameLine) {
		if (!(current instanceof TextBlock)) {
			return null;
		}
		TextBlock other = (TextBlock) current;
		return mergeAt(other, sameLine);
	}

	public Region matchWithBoundsAlt(Region current, Rectangle2D sameLine) {
		if (!(current instanceof TextBlock)) {
			return null;
		}
		TextBlock other = (TextBlock) current;
		return mergeAt(other, sameLine);
	}

	/**
	 * Builds one closed outline around the selected range: along the edge through corners 0 and 1
	 * of each quad from first to last, then back along the edge through corners 3 and 2 in
	 * reverse, so several runs give one polygon instead of separate boxes.
	 */
	@Override
	public void appendPath(GeneralPath to, TextIndex from, TextIndex to2) {
		GeneralPath path = new GeneralPath();
		Vector outlines = new Vector();
		collectQuads(outlines, from, to2);
		ListIterator iter = outlines.listIterator();
		if (!iter.hasNext()) {
			return;
		}
		Point2D.Double[] quad = (Point2D.Double[]) iter.next();
		path.moveTo((float) quad[0].x, (float) quad[0].y);
		path.lineTo((float) quad[1].x, (float) quad[1].y);
		while (iter.hasNext()) {
			quad = (Point2D.Double[]) iter.next();
			path.lineTo((float) quad[0].x, (float) quad[0].y);
			path.lineTo((float) quad[1].x, (float) quad[1].y);
		}
		// The iterator now sits past the last quad, so the first previous call returns that quad
		// again and its corners 3 and 2 are visited twice before the walk turns back.
		path.lineTo((float) quad[3].x, (float) quad[3].y);
		path.lineTo((float) quad[2].x, (float) quad[2].y);
		while (iter.hasPrevious()) {
			quad = (Point2D.Double[]) iter.previous();
			path.lineTo((float) quad[3].x, (float) quad[3].y);
			path.lineTo((float) quad[2].x, (float) quad[2].y);
		}
		path.closePath();
		to.append(path, false);
	}

	/**
	 * Builds one quadrilateral for a range: left corners from the first quad, right corners from
	 * the last; null when the range covers no glyphs.
	 */
	private Point2D.Double[] cornersRange(TextIndex from, TextIndex to) {
		Vector outlines = new Vector();
		collectQuads(outlines, from, to);
		if (outlines.isEmpty()) {
			return null;
		}
		// Four corners: upper left, upper right, lower left, lower right
		Point2D.Double[] quad1 = (Point2D.Double[]) outlines.get(0);
		Point2D.Double[] quad2 = (Point2D.Double[]) outlines
				.get(outlines.size() - 1);
		Point2D.Double[] compound = { quad1[0], quad2[1],
				quad1[2], quad2[3] };
		return compound;
	}

	/**
	 * A Hit's index selects the run and its inner index the glyph; a plain TextIndex selects only
	 * the run, and a null bound means the first or last run. The first run is cut from the start
	 * glyph, middle runs are taken whole and the last run ends at the end glyph.
	 */
	@Override
	public void collectQuads(Vector store, TextIndex from, TextIndex to) {
		List list = children();
		int fromIndex = 0;
		int toIndex = list.size() - 1;
		TextIndex runFrom = null;
		TextIndex runTo = null;
		if (from != null) {
			fromIndex = from.index;
			if (from instanceof Hit) {
				runFrom = ((Hit) from).inner;
			}
		}
		if (to != null) {
			toIndex = to.index;
			if (to instanceof Hit) {
				runTo = ((Hit) to).inner;
			}
		}
		if (fromIndex != toIndex) {
			((TextRun) list.get(fromIndex)).collectQuads(store, runFrom, null);
			for (int i = fromIndex + 1; i < toIndex; i++) {
				((TextRun) list.get(i)).collectQuads(store, null, null);
			}
			((TextRun) list.get(toIndex)).collectQuads(store, null, runTo);
		} else {
			((TextRun) list.get(fromIndex)).collectQuads(store, runFrom, runTo);
		}
	}

	public double getHeight() {
		return getRotatedBounds().getHeight();
	}

	public double getWidth() {
		return getRotatedBounds().getWidth();
	}

	public Rectangle2D getRotatedBounds() {
		return lineBounds;
	}

	/**
	 * Counts whole line heights of this block in the gap between current's max y and this block's
	 * min y, truncated: a gap of 25 with line height 10 gives 2, and touching or overlapping gives
	 * 0.
	 */
	public int rowsBelow(Region current) {
		double delta = getMinY() - current.getMaxY();
		if (delta <= 0) {
			return 0;
		}
		return (int) (delta / getLineHeight());
	}

	public int rowsAbove(Region current) {
		double delta = current.getMinY() - getMaxY();
		if (delta <= 0) {
			return 0;
		}
		return (int) (delta / getLineHeight());
	}

	@Override
	protected boolean isReversed() {
		return true;
	}

	/**
	 * Reports the whole block as one TextPosition: its text, its outline path and a quad of the
	 * rotated line bounds turned back by the block angle and then mapped by at. The angle is
	 * measured again on the mapped edge through corners 2 and 3, so it includes any rotation in
	 * at.
	 */
	@Override
	public void collectTransformed(Vector result, AffineTransform at) {
		StringBuffer text = new StringBuffer();
		appendAllText(text);
		GeneralPath path = new GeneralPath();
		appendPath(path, null, null);
		if (at != null) {
			path.transform(at);
		}
		Point2D.Double[] qd = new Point2D.Double[4];
		qd[0] = new Point2D.Double(lineBounds.getMinX(), lineBounds.getMaxY());
		qd[1] = new Point2D.Double(lineBounds.getMaxX(), lineBounds.getMaxY());
		qd[2] = new Point2D.Double(lineBounds.getMinX(), lineBounds.getMinY());
		qd[3] = new Point2D.Double(lineBounds.getMaxX(), lineBounds.getMinY());
		AffineTransform atu = null;
		if (at != null) {
			atu = new AffineTransform(at);
		} else {
			atu = new AffineTransform();
		}
		atu.rotate(angle);
		for (int index = 0; index < qd.length; index++) {
			atu.transform(qd[index], qd[index]);
		}
		double angle = Math.atan2(qd[3].getY() - qd[2].getY(), qd[3]
				.getX()
				- qd[2].getX());
		result.add(new TextPosition(text.toString(), path, qd, angle));
	}

	/**
	 * Runs the pattern over the text produced by appendText, maps each match to character offsets
	 * and skips matches whose range covers no glyphs. The context strings come from the same text,
	 * and the before part gets the page marker in front.
	 */
	@Override
	public void collectMatches(Vector result, Pattern pattern, int pageIndex) {
		StringBuffer sb = new StringBuffer();
		appendText(sb, null, null);
		String match = sb.toString();
		Matcher matcher = pattern.matcher(sb);
		while (matcher.find()) {
			int rangeStart = matcher.start();
			int rangeEnd = matcher.end();
			String contextBefore = "(P" + pageIndex + ") " //$NON-NLS-1$ //$NON-NLS-2$
					+ contextBefore(match, rangeStart);
			String contextAfter = contextAfter(match, rangeEnd);
			String text = matcher.group();
			int matchStart = findOffsetIn(rangeStart);
			// Maps the last matched character and adds one, giving an exclusive end in character
			// offsets.
			int matchEnd = findOffsetIn(rangeEnd - 1) + 1;
			TextPosition pos = buildPosition(text, matchStart, matchEnd);
			if (pos == null) {
				continue;
			}
			TextPosition found = new TextPositionWithContext(pageIndex,
					contextBefore, text, contextAfter, pos.getSelectionShape(),
					pos.getQuadrilateral(), pos.getAngle());
			result.add(found);
		}
	}

	@Override
	public void collectMatchesAll(Vector result, Pattern pattern) {
		StringBuffer sb = new StringBuffer();
		appendText(sb, null, null);
		Matcher matcher = pattern.matcher(sb);
		while (matcher.find()) {
			int rangeStart = matcher.start();
			int rangeEnd = matcher.end();
			int matchStart = findOffsetIn(rangeStart);
			int matchEnd = findOffsetIn(rangeEnd - 1) + 1;
			String text = matcher.group();
			TextPosition pos = buildPosition(text, matchStart, matchEnd);
			if (pos == null) {
				continue;
			}
			result.add(pos);
		}
	}

	/**
	 * Turns a block-wide character offset into a Hit of run index and offset inside that run: runs
	 * of 3 and 5 characters map offset 4 to run 1, index 1. An offset at or past the total gives
	 * null, which collectQuads reads as the first or last run's edge.
	 */
	private TextIndex findRunAt(int i) {
		int runIndex = 0;
		Iterator iter = runs.iterator();
		while (iter.hasNext()) {
			TextRun run = (TextRun) iter.next();
			int runCount = run.getCharCount();
			if (i < runCount) {
				return new Hit(runIndex, new TextIndex(i));
			}
			runIndex++;
			i -= runCount;
		}
		return null;
	}

	/**
	 * from is inclusive and to exclusive; the angle comes from the combined quad's edge from
	 * corner 2 to corner 3.
	 */
	private TextPosition buildPosition(String text, int from, int to) {
		TextIndex txFrom = findRunAt(from);
		TextIndex txTo = findRunAt(to);
		GeneralPath path = new GeneralPath();
		appendPath(path, txFrom, txTo);
		Point2D.Double[] qd = cornersRange(txFrom, txTo);
		if (qd == null) {
			return null;
		}
		double angle = Math.atan2(qd[3].getY() - qd[2].getY(), qd[3]
				.getX()
				- qd[2].getX());
		return new TextPosition(text, path, qd, angle);
	}

	/**
	 * Converts an offset in text that may hold a separator space between runs, as appendSeparator
	 * adds, into a character offset across runs. One is subtracted at each run boundary
	 * isSeparatedFrom marks, each run converts the remainder with getOffsetAt, and the first run
	 * with more characters than that result ends the walk. The remainder shrinks by each run's raw
	 * text length while prefix grows by its character count, since the two can differ; past all
	 * runs the total count is returned.
	 */
	private int findOffsetIn(int i) {
		int prefix = 0;
		TextRun previous = null;
		Iterator iter = runs.iterator();
		while (iter.hasNext()) {
			TextRun run = (TextRun) iter.next();
			if (previous != null) {
				if (previous.isSeparatedFrom(run)) {
					i--;
				}
			}
			previous = run;
			int runOffset = run.getOffsetAt(i);
			if (runOffset < run.getCharCount()) {
				return prefix + runOffset;
			}
			prefix += run.getCharCount();
			String raw = run.getText();
			i -= raw.length();
		}
		return prefix;
	}

	/**
	 * Takes up to ten characters before i. When a full window is taken, everything up to and
	 * including its first space is dropped so the snippet starts at a word: "lo world f" becomes
	 * "world f". With ten or fewer characters available the whole prefix is kept.
	 */
	private static String contextBefore(String s, int i) {
		final int CONTEXT_CHARS = 10;
		if (i - CONTEXT_CHARS <= 0) {
			return s.substring(0, i);
		}
		String result = s.substring(i - CONTEXT_CHARS, i);
		int index = result.indexOf(" "); //$NON-NLS-1$
		if (index >= 0) {
			result = result.substring(index + 1);
		}
		return result;
	}

	/**
	 * Takes up to thirty characters after i; when more text follows the window, it is cut back to
	 * the window's last space so the snippet ends at a word boundary.
	 */
	private static String contextAfter(String s, int i) {
		final int CONTEXT_CHARS = 30;
		if (i + CONTEXT_CHARS >= s.length()) {
			return s.substring(i, s.length());
		}
		String result = s.substring(i, i + CONTEXT_CHARS);
		int index = result.lastIndexOf(" "); //$NON-NLS-1$
		if (index >= 0) {
			result = result.substring(0, index);
		}
		return result;
	}
}
