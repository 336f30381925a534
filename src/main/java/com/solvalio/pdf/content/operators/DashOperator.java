package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Set the line dash pattern (d)
 */
public class DashOperator implements GraphicsStateOperator {
	protected float[] dash;
	protected float phase;

	/**
	 * Constructor
	 * 
	 * @param dash
	 *            the lengths of dashes and gaps; empty for solid lines
	 * @param phase
	 *            the dash phase
	 */
	public DashOperator(float[] dash, float phase) {
		this.dash = dash;
		this.phase = phase;
	}

	public void apply(RenderContext renderContext) {
		renderContext.setDash(dash, phase);
	}

	/**
	 * The dash pattern is held by the stroke, which an OperatorState does not track
	 */
	public void applyToState(OperatorState operatorState) {
	}

	public void write(ContentWriter contentWriter) {
		OperandArray a = new OperandArray();
		for (int i = 0; i < dash.length; i++)
			a.add(new PdfNumber(dash[i]));
		contentWriter.writeOperator("d", new PdfObject[] { a, new PdfNumber(phase) }); //$NON-NLS-1$
	}

	public PdfOperator copy() {
		return new DashOperator(dash.clone(), phase);
	}

	public String getOperator() {
		return "d"; //$NON-NLS-1$
	}
}
