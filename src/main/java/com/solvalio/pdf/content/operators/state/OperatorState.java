package com.solvalio.pdf.content.operators.state;

import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.operators.BlendModeOperator;
import com.solvalio.pdf.content.operators.LineWidthOperator;
import com.solvalio.pdf.content.operators.SetFontOperator;
import com.solvalio.pdf.content.operators.TransferOperator;

/**
 * The state in effect at a point of an operator list, tracked without drawing: each
 * GraphicsStateOperator records itself here through applyToState(). Operators whose value is kept as
 * the operator itself (line width, font, blend mode, transfer) are replaced by the latest one.
 */
public class OperatorState {
	/**
	 * The text and graphics parameters changed by the operators
	 */
	public GraphicsState graphicsState = new GraphicsState();

	public ColorValue strokeColor;
	public float[] strokeComponents;
	public ColorValue fillColor;
	public float[] fillComponents;
	public SetFontOperator fontOperator;
	public LineWidthOperator lineWidthOperator;
	public BlendModeOperator blendMode;
	public TransferOperator transfer;
	public TransferOperator transfer2;

	/**
	 * Take a snapshot of this state. The graphics state is copied; the recorded operators, colors and
	 * component arrays are shared, since operators replace them rather than change them.
	 * 
	 * @return the snapshot
	 */
	public OperatorState snapshot() {
		OperatorState copy = new OperatorState();
		copy.graphicsState = graphicsState.copy();
		// The snapshot a text run took earlier is not carried into the new one, so snapshots do not
		// chain up.
		copy.graphicsState.snapshot = null;
		copy.strokeColor = strokeColor;
		copy.strokeComponents = strokeComponents;
		copy.fillColor = fillColor;
		copy.fillComponents = fillComponents;
		copy.fontOperator = fontOperator;
		copy.lineWidthOperator = lineWidthOperator;
		copy.blendMode = blendMode;
		copy.transfer = transfer;
		copy.transfer2 = transfer2;
		return copy;
	}
}
