package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * Set the shape of a line at the endpoint
 */
public class LineCapOperator implements PdfOperator {
	private int cap;

	/**
	 * Constructor
	 * 
	 * @param cap
	 *            the shape of a line at the endpoint
	 */
	public LineCapOperator(int cap) {
		// The cap value is stored and written as given; no range check is applied here.
		this.cap = cap;
	}

	/**
	 * Apply the operator: set the line cap shape
	 */
	public void apply(RenderContext renderContext) {
		renderContext.setLineCap(cap);
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		// Written as a single integer operand followed by "J".
		contentWriter.writeOperator("J", cap);
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new LineCapOperator(cap);
	}

	@Override
	public String getOperator() {
		return "J";
	}
}
