package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * Close a marked content section
 */
public class EndMarkedContentOperator implements PdfOperator {
	
	/**
	 * Apply the operator: nothing to do
	 */
	public void apply(RenderContext renderContext) {
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		// EMC has no operands. apply() does nothing because marked content does not change
		// drawing.
		contentWriter.writeOperatorOnly("EMC");
	}

	/**
	 * Create a copy of this operator
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new EndMarkedContentOperator();
	}
	
	@Override
	public String getOperator() {
		return "EMC";
	}
}
