package com.solvalio.pdf.hittest;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A region being built by merging text blocks that belong together (e.g. the lines of a paragraph).
 * Its bounds are the union of its blocks' bounds; the y and x2 accessors read the rotated bounds, as
 * in TextBlock. Blocks are kept from top to bottom; a block joins below the last one when it has
 * the same angle, a similar height, overlaps the region across and leaves at most a line and a half
 * of space above it.
 */
public class BlockMerger implements Region {
	/**
	 * Blocks whose angles differ by more than this (radians) never share a region
	 */
	static final double ANGLE_TOLERANCE = 0.01;

	protected List blocks = new ArrayList();
	protected Rectangle2D bounds;
	protected Rectangle2D lineBounds;

	/**
	 * Start a merger from one block
	 * 
	 * @param block
	 *            the first block
	 */
	public BlockMerger(TextBlock block) {
		addBlock(block);
	}

	/**
	 * Create the region formed by two blocks
	 * 
	 * @param first
	 *            the first block
	 * @param second
	 *            the second block
	 * @return the region, or null if the blocks do not belong together
	 */
	public static Region create(TextBlock first, TextBlock second) {
		boolean firstOnTop = first.getMaxY() >= second.getMaxY();
		BlockMerger merger = new BlockMerger(firstOnTop ? first : second);
		return merger.tryAdd(firstOnTop ? second : first, null) ? merger : null;
	}

	/**
	 * Turn this merger into a split, whose blocks are side by side rather than stacked
	 * 
	 * @return the split
	 */
	public BlockSplit toSplit() {
		return new BlockSplit(blocks);
	}

	/**
	 * Get the blocks of this region, from top to bottom
	 * 
	 * @return the blocks
	 */
	public List getBlocks() {
		return blocks;
	}

	/**
	 * Add a block if it belongs to this region
	 * 
	 * @param block
	 *            the block
	 * @param sameLine
	 *            the bounds of the line the block is on, or null
	 * @return true if added
	 */
	public boolean tryAdd(TextBlock block, Rectangle2D sameLine) {
		Rectangle2D b = sameLine != null ? sameLine : block.getRotatedBounds();
		TextBlock last = (TextBlock) blocks.get(blocks.size() - 1);
		if (Math.abs(block.getBlockAngle() - last.getBlockAngle()) > ANGLE_TOLERANCE)
			return false;
		double h1 = last.getLineHeight();
		double h2 = b.getHeight();
		if (Math.min(h1, h2) < 0.5 * Math.max(h1, h2))
			return false;
		double gap = last.getMinY() - b.getMaxY();
		if (gap < -Math.max(h1, h2) / 2 || gap > 1.5 * Math.max(h1, h2))
			return false;
		if (Math.min(b.getMaxX(), lineBounds.getMaxX()) <= Math.max(b.getMinX(), lineBounds.getMinX()))
			return false;
		addBlock(block);
		return true;
	}

	public double getMinX2() {
		return lineBounds.getMinX();
	}

	public double getMaxX2() {
		return lineBounds.getMaxX();
	}

	public double getMinY() {
		return lineBounds.getMinY();
	}

	public double getMaxY() {
		return lineBounds.getMaxY();
	}

	public double getHeight4() {
		return lineBounds.getHeight();
	}

	public double getWidth4() {
		return lineBounds.getWidth();
	}

	public Rectangle2D getRotatedBounds() {
		return lineBounds;
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * True when any of the blocks has text
	 */
	public boolean hasText() {
		for (Iterator it = blocks.iterator(); it.hasNext();) {
			if (((TextBlock) it.next()).hasText())
				return true;
		}
		return false;
	}

	/**
	 * Adds a block to the list and its bounds to the bounds of the whole.
	 */
	protected void addBlock(TextBlock block) {
		blocks.add(block);
		if (bounds == null) {
			bounds = (Rectangle2D) block.getBounds().clone();
			lineBounds = (Rectangle2D) block.getRotatedBounds().clone();
		} else {
			bounds = bounds.createUnion(block.getBounds());
			lineBounds = lineBounds.createUnion(block.getRotatedBounds());
		}
	}

	/**
	 * The character width of the blocks, weighted by their character counts
	 */
	public double getWeight() {
		return weight(blocks);
	}

	/**
	 * A tenth of the mean line height
	 */
	public double getPadding() {
		return lineHeight(blocks) * 0.1;
	}

	/**
	 * False: the blocks are stacked
	 */
	public boolean isColumnar() {
		return false;
	}

	public int rowsBelow(Region other) {
		return rows(getMinY() - other.getMaxY(), lineHeight(blocks));
	}

	public int rowsAbove(Region other) {
		return rows(other.getMinY() - getMaxY(), lineHeight(blocks));
	}

	public Region mergeWith(Region other) {
		return other.combineWithMerger(this);
	}

	public Region mergeOther(Region other) {
		return other.combineWithMergerAlt(this);
	}

	/**
	 * A single block may join the split; a stack of several cannot
	 */
	public Region splitWith(BlockSplit split) {
		return blocks.size() == 1 && split.tryAdd((TextBlock) blocks.get(0)) ? split : null;
	}

	public Region splitOther(BlockSplit split) {
		return splitWith(split);
	}

	/**
	 * Stack two mergers: the lower one's blocks join the upper one when its top block fits below
	 * the upper one's last block
	 */
	public Region combineWithMerger(BlockMerger merger) {
		BlockMerger upper = merger.getMaxY() >= getMaxY() ? merger : this;
		BlockMerger lower = upper == this ? merger : this;
		if (!upper.tryAdd((TextBlock) lower.blocks.get(0), null))
			return null;
		for (int i = 1; i < lower.blocks.size(); i++)
			upper.addBlock((TextBlock) lower.blocks.get(i));
		return upper;
	}

	public Region combineWithMergerAlt(BlockMerger merger) {
		return combineWithMerger(merger);
	}

	public Region joinBlock(TextBlock block) {
		return tryAdd(block, null) ? this : null;
	}

	public Region joinBlockAlt(TextBlock block) {
		return joinBlock(block);
	}

	public Region matchWithBounds(Region other, Rectangle2D maxGap) {
		if (other instanceof TextBlock)
			return tryAdd((TextBlock) other, maxGap) ? this : null;
		return mergeWith(other);
	}

	public Region matchWithBoundsAlt(Region other, Rectangle2D maxGap) {
		return matchWithBounds(other, maxGap);
	}

	/**
	 * The character width of blocks, weighted by their character counts
	 */
	static double weight(List blocks) {
		double sum = 0;
		int count = 0;
		for (Iterator it = blocks.iterator(); it.hasNext();) {
			TextBlock block = (TextBlock) it.next();
			sum += block.getWeight() * block.getRunCount();
			count += block.getRunCount();
		}
		return count > 0 ? sum / count : 0;
	}

	/**
	 * The mean line height of blocks
	 */
	static double lineHeight(List blocks) {
		double sum = 0;
		for (Iterator it = blocks.iterator(); it.hasNext();)
			sum += ((TextBlock) it.next()).getLineHeight();
		return sum / blocks.size();
	}

	/**
	 * Whole rows of a line height in a gap; none for touching or overlapping regions
	 */
	static int rows(double gap, double lineHeight) {
		return gap <= 0 || lineHeight <= 0 ? 0 : (int) (gap / lineHeight);
	}
}
