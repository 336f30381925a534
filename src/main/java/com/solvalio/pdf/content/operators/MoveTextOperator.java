package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import java.awt.geom.AffineTransform;

/**
 * Move to the start of the next line, offset from the start of the current line
 */
public class MoveTextOperator implements GraphicsStateOperator {
	protected double tx;
	protected double ty;

	/**
	 * Constructor
	 * 
	 * @param tx
	 *            the horizontal offset, in unscaled text space units
	 * @param ty
	 *            the vertical offset, in unscaled text space units
	 */
	public MoveTextOperator(double tx, double ty) {
		this.tx = tx;
		this.ty = ty;
	}

	/**
	 * Apply the operator: move the text line matrix and start the text matrix there
	 */
	public void apply(RenderContext renderContext) {
		move(renderContext.getContentStream().graphicsState);
	}

	/**
	 * Apply the operator to an OperatorState.
	 * 
	 * @param operatorState
	 *            the OperatorState
	 */
	public void applyToState(OperatorState operatorState) {
		move(operatorState.graphicsState);
	}

	/**
	 * The offset is applied to the line matrix, not to the text matrix, so text shown on the line
	 * before does not shift the start of the next line.
	 */
	private void move(GraphicsState graphicsState) {
		AffineTransform lineMatrix = graphicsState.getTextLineMatrix();
		lineMatrix.translate(tx, ty);
		graphicsState.setTextMatrix(lineMatrix);
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperator("Td", new float[] { (float) tx, (float) ty });
	}

	/**
	 * Get the horizontal offset
	 * 
	 * @return the offset
	 */
	public double getX() {
		return tx;
	}

	/**
	 * Get the vertical offset
	 * 
	 * @return the offset
	 */
	public double getY() {
		return ty;
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new MoveTextOperator(tx, ty);
	}

	@Override
	public String getOperator() {
		return "Td";
	}
}
