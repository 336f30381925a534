package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.state.OperatorState;

/**
 * An operator that changes the graphics state. Besides being applied to a RenderContext, it can be
 * recorded in an OperatorState, which tracks the state in effect at each point of an operator list
 * without drawing.
 */
public interface GraphicsStateOperator extends PdfOperator {
	/**
	 * Apply the operator to an OperatorState.
	 * 
	 * @param operatorState
	 *            the OperatorState
	 */
	public void applyToState(OperatorState operatorState);
}
