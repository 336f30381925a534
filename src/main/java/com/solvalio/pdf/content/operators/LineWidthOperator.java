package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * Set the line width
 */
public class LineWidthOperator implements GraphicsStateOperator {
	protected float width;

	/**
	 * Constructor
	 * 
	 * @param width
	 *            the line width
	 */
	public LineWidthOperator(float width) {
		this.width = width;
	}

	/**
	 * Apply the operator: set the line width
	 */
	public void apply(RenderContext renderContext) {
		renderContext.setLineWidth(width);
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		// The width is the single operand, so width 2 is written as "2 w".
		contentWriter.writeOperator("w", width);
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new LineWidthOperator(width);
	}

	/**
	 * Get the line width set by this operator.
	 * 
	 * @return the line width
	 */
	public float getWidth() {
		return width;
	}

	@Override
	public void applyToState(OperatorState operatorState) {
		// The state keeps the operator itself, so the latest w wins and getWidth() gives the width
		// currently in effect.
		operatorState.lineWidthOperator = this;
	}
	
	@Override
	public String getOperator() {
		return "w";
	}
}
