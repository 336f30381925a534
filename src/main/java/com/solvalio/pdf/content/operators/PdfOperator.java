package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;

/**
 * An operator of a content stream, parsed into an object that can be applied to a RenderContext,
 * written back to a content stream and copied.
 */
public interface PdfOperator extends ContentOperator {
	/**
	 * Apply the operator to a RenderContext: change its state or draw into it.
	 * 
	 * @param renderContext
	 *            the RenderContext
	 */
	public void apply(RenderContext renderContext);

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy();

	/**
	 * Render the operator: the same as apply().
	 * 
	 * @param renderContext
	 *            the RenderContext
	 */
	public default void render(RenderContext renderContext) {
		apply(renderContext);
	}
}
