package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Set the text leading, the vertical distance between the baselines of two lines
 */
public class SetLeadingOperator implements GraphicsStateOperator {
	protected double leading;

	/**
	 * Constructor
	 * 
	 * @param leading
	 *            the leading, in unscaled text space units
	 */
	public SetLeadingOperator(double leading) {
		this.leading = leading;
	}

	/**
	 * Apply the operator: set the text leading
	 */
	public void apply(RenderContext renderContext) {
		renderContext.getContentStream().graphicsState.leading = leading;
	}

	/**
	 * Apply the operator to an OperatorState.
	 * 
	 * @param operatorState
	 *            the OperatorState
	 */
	public void applyToState(OperatorState operatorState) {
		operatorState.graphicsState.leading = leading;
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperator("TL", leading);
	}

	/**
	 * Get the leading set by this operator
	 * 
	 * @return the leading
	 */
	public double getLeading() {
		return leading;
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new SetLeadingOperator(leading);
	}

	@Override
	public String getOperator() {
		return "TL";
	}
}
