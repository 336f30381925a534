package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * Set the text horizontal scaling
 */
public class TextScaleOperator implements GraphicsStateOperator {
	protected double scale;

	/**
	 * Constructor
	 * 
	 * @param scale
	 *            the scale
	 */
	public TextScaleOperator(double scale) {
		this.scale = scale;
	}

	/**
	 * Apply the operator: set the text horizontal scaling
	 */
	public void apply(RenderContext renderContext) {
		// The scale is held as a fraction, where 1 means 100%.
		renderContext.getContentStream().graphicsState.textScale = scale;
	}

	/**
	 * Write this operator to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		// The Tz operand is a percentage, so a scale of 0.5 is written as "50 Tz".
		contentWriter.writeOperator("Tz", scale * 100);
	}

	/**
	 * Apply the operator to an OperatorState.
	 * 
	 * @param operatorState
	 *            the OperatorState
	 */
	@Override
	public void applyToState(OperatorState operatorState) {
		// Sets the same field on the tracked state as apply() does during rendering.
		operatorState.graphicsState.textScale = scale;
	}
	
	/**
	 * Create a copy of this operator
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new TextScaleOperator(scale);
	}

	@Override
	public String getOperator() {
		return "Tz";
	}

}
