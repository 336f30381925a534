/*
 * Describes a rectangular piece of page layout measured in a rotated line space: its edges, size,
 * weight and padding, plus ways to combine it with other regions. Combining uses double dispatch,
 * as TextBlock shows: mergeWith hands this region to the other's joinBlock, and TextBlock's
 * versions return the combined region or null.
 */
package com.solvalio.pdf.hittest;

import java.awt.geom.Rectangle2D;

public abstract interface Region {
	public double getMinX();

	public double getMaxX();

	public double getMinY();

	public double getMaxY();

	public double getHeight();

	public double getWidth();

	public Rectangle2D getRotatedBounds();

	public Rectangle2D getBounds();

	public double getWeight();

	public double getPadding();

	public boolean hasText();

	public boolean isColumnar();

	/**
	 * In TextBlock, counts whole line heights in the gap to other and gives 0 when the two touch
	 * or overlap.
	 */
	public int rowsBelow(Region other);

	public int rowsAbove(Region other);

	public Region mergeWith(Region other);

	public Region mergeOther(Region other);

	public Region splitWith(BlockSplit split);

	public Region splitOther(BlockSplit split);

	public Region combineWithMerger(BlockMerger merger);

	public Region combineWithMergerAlt(BlockMerger merger);

	public Region joinBlock(TextBlock block);

	public Region joinBlockAlt(TextBlock block);

	public Region matchWithBounds(Region other, Rectangle2D maxGap);

	public Region matchWithBoundsAlt(Region other, Rectangle2D maxGap);
}
