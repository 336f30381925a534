package com.solvalio.pdf.hittest;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A region made of text blocks (BlockMerger stacks them, BlockSplit sets them side by side). Its
 * bounds are the union of its blocks' bounds; the y and x accessors read the rotated bounds, as in
 * TextBlock.
 */
abstract class BlockRegion implements Region {
	/**
	 * Blocks whose angles differ by more than this (radians) never share a region
	 */
	static final double ANGLE_TOLERANCE = 0.01;

	protected List blocks = new ArrayList();
	protected Rectangle2D bounds;
	protected Rectangle2D lineBounds;

	/**
	 * Get the blocks of this region, in its order
	 * 
	 * @return the blocks
	 */
	public List getBlocks() {
		return blocks;
	}

	public double getMinX() {
		return lineBounds.getMinX();
	}

	public double getMaxX() {
		return lineBounds.getMaxX();
	}

	public double getMinY() {
		return lineBounds.getMinY();
	}

	public double getMaxY() {
		return lineBounds.getMaxY();
	}

	public double getHeight() {
		return lineBounds.getHeight();
	}

	public double getWidth() {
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
	 * Puts a block in the list at the given place and adds its bounds to the bounds of the whole.
	 */
	protected void addBlock(int at, TextBlock block) {
		blocks.add(at, block);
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
	 * A tenth of the mean line height
	 */
	public double getPadding() {
		return lineHeight() * 0.1;
	}

	public int rowsBelow(Region other) {
		return rows(getMinY() - other.getMaxY());
	}

	public int rowsAbove(Region other) {
		return rows(other.getMinY() - getMaxY());
	}

	/**
	 * The mean line height of the blocks
	 */
	private double lineHeight() {
		double sum = 0;
		for (Iterator it = blocks.iterator(); it.hasNext();)
			sum += ((TextBlock) it.next()).getLineHeight();
		return sum / blocks.size();
	}

	/**
	 * Whole rows of the mean line height in a gap; none for touching or overlapping regions
	 */
	private int rows(double gap) {
		double lineHeight = lineHeight();
		return gap <= 0 || lineHeight <= 0 ? 0 : (int) (gap / lineHeight);
	}

	public Region splitOther(BlockSplit split) {
		return splitWith(split);
	}

	public Region combineWithMergerAlt(BlockMerger merger) {
		return combineWithMerger(merger);
	}

	public Region joinBlockAlt(TextBlock block) {
		return joinBlock(block);
	}

	public Region matchWithBoundsAlt(Region other, Rectangle2D maxGap) {
		return matchWithBounds(other, maxGap);
	}
}
