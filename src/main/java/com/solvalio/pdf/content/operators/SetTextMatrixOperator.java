package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;
import java.awt.geom.AffineTransform;

/**
 * Set the text matrix
 */
public class SetTextMatrixOperator implements GraphicsStateOperator {
	protected AffineTransform matrix;

	/**
	 * Constructor
	 * 
	 * @param matrix
	 *            the transform
	 */
	public SetTextMatrixOperator(AffineTransform matrix) {
		this.matrix = matrix;
	}

	/**
	 * Apply the operator: set the text matrix
	 */
	public void apply(RenderContext renderContext) {
		// A copy is installed so that later changes to the text matrix do not change this
		// operator's matrix.
		renderContext.getContentStream().graphicsState.setTextMatrix(new AffineTransform(matrix));
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		contentWriter.writeMatrix(matrix);
	}

	/**
	 * Get the matrix
	 * 
	 * @return the matrix
	 */
	public AffineTransform getMatrix() {
		// Returns the internal matrix, so changing it alters what is later applied and written.
		return matrix;
	}

	/**
	 * Apply the operator to an OperatorState.
	 * 
	 * @param operatorState
	 *            the OperatorState
	 */
	@Override
	public void applyToState(OperatorState operatorState) {
		// Copied for the same reason as in apply().
		operatorState.graphicsState.setTextMatrix(new AffineTransform(matrix));
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		// Unlike most copies, this one gets its own matrix.
		return new SetTextMatrixOperator(new AffineTransform(matrix));
	}

	@Override
	public String getOperator() {
		return "Tm";
	}
}
