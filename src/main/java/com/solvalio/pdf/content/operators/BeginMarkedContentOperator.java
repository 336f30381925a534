package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.content.RenderContext;

/**
 * Open a marked content section
 */
public class BeginMarkedContentOperator implements PdfOperator {
	protected String tag;

	/**
	 * Constructor
	 * @param tag the marked content tag
	 */
	public BeginMarkedContentOperator(String tag) {
		this.tag = tag;
	}

	/**
	 * Get the marked content tag
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Marked content does not affect rendering, so apply() does nothing.
	 */
	public void apply(RenderContext renderContext) {
	}

	public void write(ContentWriter contentWriter) {
		// The tag is written as a name operand, so the tag Span becomes "/Span BMC".
		contentWriter.writeOperator("BMC", new PdfName(tag));
	}

	public PdfOperator copy() {
		return new BeginMarkedContentOperator(tag);
	}
	
	@Override
	public String getOperator() {
		return "BMC";
	}
}
