package com.solvalio.pdf.hittest;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A region of text blocks that sit side by side (e.g. columns), kept apart rather than merged. Its
 * bounds are the union of its blocks' bounds; the y and x2 accessors read the rotated bounds, as in
 * TextBlock.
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
	 * Add a block if it belongs to this region
	 * 
	 * @param block
	 *            the block
	 * @return true if added
	 */
	public boolean tryAdd(TextBlock block) {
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
