package com.solvalio.pdf.hittest;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

/**
 * A region of text blocks that sit side by side (e.g. columns), kept apart rather than merged. Blocks
 * are kept from left to right; a block joins when it has the same angle, shares at least half of the
 * smaller height with the row and overlaps none of the blocks across.
 */
public class BlockSplit extends BlockRegion {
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
		if (Math.abs(block.getBlockAngle() - ((TextBlock) blocks.get(0)).getBlockAngle()) > ANGLE_TOLERANCE)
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

	/**
	 * Adds a block to the list, in left to right order, and its bounds to the bounds of the whole.
	 */
	protected void addBlock(TextBlock block) {
		int at = blocks.size();
		while (at > 0 && ((TextBlock) blocks.get(at - 1)).getMinX() > block.getMinX())
			at--;
		addBlock(at, block);
	}

	/**
	 * True: the blocks are side by side
	 */
	public boolean isColumnar() {
		return true;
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

	public Region combineWithMerger(BlockMerger merger) {
		return merger.splitWith(this);
	}

	public Region joinBlock(TextBlock block) {
		return tryAdd(block) ? this : null;
	}

	public Region matchWithBounds(Region other, Rectangle2D maxGap) {
		if (other instanceof TextBlock)
			return joinBlock((TextBlock) other);
		return mergeWith(other);
	}
}
