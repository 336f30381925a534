package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * Save the graphics state
 */
public class SaveStateOperator implements PdfOperator {
	/**
	 * Apply the operator: save the graphics state
	 */
	public void apply(RenderContext renderContext) {
		// Pushes the current graphics state so that a later restore can return to it.
		renderContext.saveGraphicsState();
	}

	/**
	 * Write this operator to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		// Uses the writer's dedicated save call instead of writeOperatorOnly.
		contentWriter.writeSaveState();
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new SaveStateOperator();
	}

	@Override
	public String getOperator() {
		return "q";
	}
}
