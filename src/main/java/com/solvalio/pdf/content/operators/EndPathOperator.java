package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * End the current path without filling or stroking it. A clip set by a preceding W or W* takes
 * effect here.
 */
public class EndPathOperator implements PdfOperator {
	/**
	 * Apply the operator: end the path, applying a pending clip
	 */
	public void apply(RenderContext renderContext) {
		renderContext.endPath();
	}

	/**
	 * Write the n operator to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperatorOnly("n");
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new EndPathOperator();
	}

	@Override
	public String getOperator() {
		return "n";
	}
}
