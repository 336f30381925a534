package com.solvalio.pdf.hittest;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A region being built by merging text blocks that belong together (e.g. the lines of a paragraph).
 * Its bounds are the union of its blocks' bounds; the y and x2 accessors read the rotated bounds, as
 * in TextBlock.
 */
public class BlockMerger implements Region {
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
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	/**
	 * Turn this merger into a split, whose blocks are side by side rather than stacked
	 * 
	 * @return the split
	 */
	public BlockSplit toSplit() {
		throw new UnsupportedOperationException("PENDING Page images and text");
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
		throw new UnsupportedOperationException("PENDING Page images and text");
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

	public double getWeight() {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public double getPadding() {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public boolean isColumnar() {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public int rowsBelow(Region other) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public int rowsAbove(Region other) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region mergeWith(Region other) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region mergeOther(Region other) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region splitWith(BlockSplit split) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region splitOther(BlockSplit split) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region combineWithMerger(BlockMerger merger) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region combineWithMergerAlt(BlockMerger merger) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region joinBlock(TextBlock block) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region joinBlockAlt(TextBlock block) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region matchWithBounds(Region other, Rectangle2D maxGap) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	public Region matchWithBoundsAlt(Region other, Rectangle2D maxGap) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}
}
