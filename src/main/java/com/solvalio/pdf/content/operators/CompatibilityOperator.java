package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Begin (BX) or end (EX) a compatibility section, in which unknown operators are ignored. The
 * parser ignores unknown operators everywhere, so it does not change drawing.
 */
public class CompatibilityOperator implements PdfOperator {
	protected String operator;

	/**
	 * Constructor
	 * 
	 * @param operator
	 *            BX or EX
	 */
	public CompatibilityOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * Apply the operator: nothing to do
	 */
	public void apply(RenderContext renderContext) {
	}

	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperatorOnly(operator);
	}

	public PdfOperator copy() {
		return new CompatibilityOperator(operator);
	}

	public String getOperator() {
		return operator;
	}
}
