package com.solvalio.pdf.hittest;

import java.awt.geom.Rectangle2D;

/**
 * A region being built by merging text blocks that belong together (e.g. the lines of a paragraph).
 * Blocks are kept from top to bottom; a block joins below the last one when it has the same angle, a
 * similar height, overlaps the region across and leaves at most a line and a half of space above it.
 */
public class BlockMerger extends BlockRegion {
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

	/**
	 * Adds a block at the end of the list and its bounds to the bounds of the whole.
	 */
	protected void addBlock(TextBlock block) {
		addBlock(blocks.size(), block);
	}

	/**
	 * False: the blocks are stacked
	 */
	public boolean isColumnar() {
		return false;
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

	public Region joinBlock(TextBlock block) {
		return tryAdd(block, null) ? this : null;
	}

	public Region matchWithBounds(Region other, Rectangle2D maxGap) {
		if (other instanceof TextBlock)
			return tryAdd((TextBlock) other, maxGap) ? this : null;
		return mergeWith(other);
	}
}
