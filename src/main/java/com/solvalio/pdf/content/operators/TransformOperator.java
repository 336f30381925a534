package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;

import java.awt.geom.AffineTransform;

/**
 * Concatenate a matrix to the current transformation matrix (cm)
 */
public class TransformOperator implements GraphicsStateOperator {
	protected AffineTransform matrix;

	/**
	 * Constructor
	 * 
	 * @param matrix
	 *            the matrix
	 */
	public TransformOperator(AffineTransform matrix) {
		this.matrix = matrix;
	}

	/**
	 * Get the matrix
	 * 
	 * @return the matrix
	 */
	public AffineTransform getMatrix() {
		return matrix;
	}

	/**
	 * Apply the operator: concatenate the matrix to the CTM
	 */
	public void apply(RenderContext renderContext) {
		renderContext.concatenate(matrix);
	}

	public void applyToState(OperatorState operatorState) {
		operatorState.graphicsState.concatenate(matrix);
	}

	public void write(ContentWriter contentWriter) {
		double[] m = new double[6];
		matrix.getMatrix(m);
		contentWriter.writeOperator("cm", new float[] { (float) m[0], (float) m[1], (float) m[2], (float) m[3], (float) m[4], (float) m[5] }); //$NON-NLS-1$
	}

	public PdfOperator copy() {
		return new TransformOperator(new AffineTransform(matrix));
	}

	public String getOperator() {
		return "cm"; //$NON-NLS-1$
	}
}
