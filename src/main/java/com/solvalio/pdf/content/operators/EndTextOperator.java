package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * Leave text mode
 */
public class EndTextOperator implements PdfOperator {
	/**
	 * Apply the operator: end the text object, adding the glyph outlines collected by the clipping
	 * text render modes to the clip
	 */
	public void apply(RenderContext renderContext) {
		renderContext.endText();
	}

	/**
	 * Write the ET operator to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperatorOnly("ET");
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new EndTextOperator();
	}

	@Override
	public String getOperator() {
		return "ET";
	}
}
