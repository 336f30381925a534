package com.solvalio.pdf.hittest;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A region of text blocks that sit side by side (e.g. columns), kept apart rather than merged. Its
 * bounds are the union of its blocks' bounds; the y and x2 accessors read the rotated bounds, as in
 * TextBlock. Blocks are kept from left to right; a block joins when it has the same angle, shares at
 * least half of the smaller height with the row and overlaps none of the blocks across.
 */
public class BlockSplit implements Region {
	protected List blocks = new ArrayList();
	protected Rectangle2D bounds;
	protected Rectangle2D lineBounds;

	/**
	 * Constructor
	 * 
	 * @param blocks
	 *            the blocks, at least one
	 */
	public BlockSplit(List blocks) {
		for (Iterator it = blocks.iterator(); it.hasNext();)
			addBlock((TextBlock) it.next());
	}

	/**
	 * Get the blocks of this region, from left to right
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
	 * @return true if added
	 */
	public boolean tryAdd(TextBlock block) {
		if (!fits(block))
			return false;
		addBlock(block);
		return true;
	}

	private boolean fits(TextBlock block) {
		Rectangle2D b = block.getRotatedBounds();
		if (Math.abs(block.getBlockAngle() - ((TextBlock) blocks.get(0)).getBlockAngle()) > BlockMerger.ANGLE_TOLERANCE)
			return false;
		double shared = Math.min(b.getMaxY(), lineBounds.getMaxY()) - Math.max(b.getMinY(), lineBounds.getMinY());
		if (shared < 0.5 * Math.min(b.getHeight(), lineBounds.getHeight()))
			return false;
		for (Iterator it = blocks.iterator(); it.hasNext();) {
			Rectangle2D o = ((TextBlock) it.next()).getRotatedBounds();
			if (Math.min(b.getMaxX(), o.getMaxX()) > Math.max(b.getMinX(), o.getMinX()))
				return false;
		}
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
	 * Adds a block to the list, in left to right order, and its bounds to the bounds of the whole.
	 */
	protected void addBlock(TextBlock block) {
		int at = blocks.size();
		while (at > 0 && ((TextBlock) blocks.get(at - 1)).getMinX2() > block.getMinX2())
			at--;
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
		return BlockMerger.weight(blocks);
	}

	/**
	 * A tenth of the mean line height
	 */
	public double getPadding() {
		return BlockMerger.lineHeight(blocks) * 0.1;
	}

	/**
	 * True: the blocks are side by side
	 */
	public boolean isColumnar() {
		return true;
	}

	public int rowsBelow(Region other) {
		return BlockMerger.rows(getMinY() - other.getMaxY(), BlockMerger.lineHeight(blocks));
	}

	public int rowsAbove(Region other) {
		return BlockMerger.rows(other.getMinY() - getMaxY(), BlockMerger.lineHeight(blocks));
	}

	public Region mergeWith(Region other) {
		return other.splitWith(this);
	}

	public Region mergeOther(Region other) {
		return other.splitOther(this);
	}

	/**
	 * Join two splits of one row: this split's blocks move into the other one when all of them fit
	 */
	public Region splitWith(BlockSplit split) {
		for (Iterator it = blocks.iterator(); it.hasNext();)
			if (!split.fits((TextBlock) it.next()))
				return null;
		for (Iterator it = blocks.iterator(); it.hasNext();)
			split.addBlock((TextBlock) it.next());
		return split;
	}

	public Region splitOther(BlockSplit split) {
		return splitWith(split);
	}

	public Region combineWithMerger(BlockMerger merger) {
		return merger.splitWith(this);
	}

	public Region combineWithMergerAlt(BlockMerger merger) {
		return combineWithMerger(merger);
	}

	public Region joinBlock(TextBlock block) {
		return tryAdd(block) ? this : null;
	}

	public Region joinBlockAlt(TextBlock block) {
		return joinBlock(block);
	}

	public Region matchWithBounds(Region other, Rectangle2D maxGap) {
		if (other instanceof TextBlock)
			return joinBlock((TextBlock) other);
		return mergeWith(other);
	}

	public Region matchWithBoundsAlt(Region other, Rectangle2D maxGap) {
		return matchWithBounds(other, maxGap);
	}
}
