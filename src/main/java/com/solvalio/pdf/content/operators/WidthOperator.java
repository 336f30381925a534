package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Set the glyph width of a Type 3 glyph procedure (d0), and for shape-only glyphs its bounding box
 * (d1)
 */
public class WidthOperator implements PdfOperator {
	protected double width;
	protected Rectangle2D bounds;

	/**
	 * Constructor
	 * 
	 * @param width
	 *            the horizontal glyph advance, in glyph space
	 * @param bounds
	 *            the glyph bounding box in glyph space for d1, or null for d0
	 */
	public WidthOperator(double width, Rectangle2D bounds) {
		this.width = width;
		this.bounds = bounds;
	}

	/**
	 * Get the glyph advance
	 * 
	 * @return the width
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * Get the glyph bounding box
	 * 
	 * @return the bounds, or null for d0
	 */
	public Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * Apply the operator: nothing to do. The width and bounds are read by the Type 3 font, which
	 * skips this operator when drawing a glyph.
	 */
	public void apply(RenderContext renderContext) {
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		// The vertical advance is always 0 in horizontal writing.
		if (bounds == null)
			contentWriter.writeOperator("d0", new float[] { (float) width, 0 });
		else
			contentWriter.writeOperator("d1", new float[] { (float) width, 0, (float) bounds.getMinX(), (float) bounds.getMinY(),
					(float) bounds.getMaxX(), (float) bounds.getMaxY() });
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new WidthOperator(width, bounds == null ? null : (Rectangle2D) bounds.clone());
	}

	@Override
	public String getOperator() {
		return bounds == null ? "d0" : "d1";
	}
}
