package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;

import java.awt.geom.AffineTransform;

/**
 * Move to the start of the next line, the leading below the start of the current one (T*)
 */
public class NextLineOperator implements GraphicsStateOperator {
	public void apply(RenderContext renderContext) {
		move(renderContext.getContentStream().graphicsState);
	}

	public void applyToState(OperatorState operatorState) {
		move(operatorState.graphicsState);
	}

	private static void move(GraphicsState gs) {
		AffineTransform line = gs.getTextLineMatrix();
		line.translate(0, -gs.leading);
		gs.setTextMatrix(line);
	}

	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperatorOnly("T*"); //$NON-NLS-1$
	}

	public PdfOperator copy() {
		return new NextLineOperator();
	}

	public String getOperator() {
		return "T*"; //$NON-NLS-1$
	}
}
