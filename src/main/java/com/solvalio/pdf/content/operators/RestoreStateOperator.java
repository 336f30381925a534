package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * Restore the graphics state
 */
public class RestoreStateOperator implements PdfOperator {
	/**
	 * Apply the operator: restore the graphics state saved by the matching save operator
	 */
	public void apply(RenderContext renderContext) {
		renderContext.restoreGraphicsState();
	}

	/**
	 * Write this operator to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperatorOnly("Q");
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new RestoreStateOperator();
	}

	@Override
	public String getOperator() {
		return "Q";
	}
}
