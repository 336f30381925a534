package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;
import java.awt.geom.AffineTransform;

/**
 * Enter text mode
 */
public class BeginTextOperator implements GraphicsStateOperator {
	/**
	 * Apply the operator: enter text mode, and reset the text transform matrix
	 */
	public void apply(RenderContext renderContext) {
		// BT resets the text matrix to identity. A fresh transform is used each time so that later
		// Tm changes never alias a shared instance.
		renderContext.getContentStream().graphicsState.setTextMatrix(new AffineTransform());
	}

	/**
	 * Write the BT operator to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperatorOnly("BT");
	}

	/**
	 * Apply the operator to an OperatorState.
	 * 
	 * @param operatorState
	 *            the OperatorState
	 */
	public void applyToState(OperatorState operatorState) {
		// Performs the same reset on the tracked state so that it stays consistent with rendering.
		operatorState.graphicsState.setTextMatrix(new AffineTransform());
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new BeginTextOperator();
	}

	@Override
	public String getOperator() {
		return "BT";
	}

}
