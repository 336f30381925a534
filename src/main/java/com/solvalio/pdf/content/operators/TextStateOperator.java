package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Set a parameter of the text state: character spacing (Tc), word spacing (Tw), text rise (Ts) or
 * text render mode (Tr)
 */
public class TextStateOperator implements GraphicsStateOperator {
	protected String operator;
	protected double value;

	/**
	 * Constructor
	 * 
	 * @param operator
	 *            Tc, Tw, Ts or Tr
	 * @param value
	 *            the value, in unscaled text space units for Tc, Tw and Ts
	 */
	public TextStateOperator(String operator, double value) {
		this.operator = operator;
		this.value = value;
	}

	/**
	 * Get the value set by this operator
	 * 
	 * @return the value
	 */
	public double getValue() {
		return value;
	}

	public void apply(RenderContext renderContext) {
		set(renderContext.getContentStream().graphicsState);
	}

	public void applyToState(OperatorState operatorState) {
		set(operatorState.graphicsState);
	}

	private void set(GraphicsState gs) {
		switch (operator) {
		case "Tc": //$NON-NLS-1$
			gs.charSpacing = value;
			break;
		case "Tw": //$NON-NLS-1$
			gs.wordSpacing = value;
			break;
		case "Ts": //$NON-NLS-1$
			gs.rise = value;
			break;
		default:
			int mode = (int) value;
			if (mode >= 0 && mode <= 7)
				gs.renderMode = mode;
		}
	}

	public void write(ContentWriter contentWriter) {
		if (operator.equals("Tr")) //$NON-NLS-1$
			contentWriter.writeOperator(operator, (int) value);
		else
			contentWriter.writeOperator(operator, value);
	}

	public PdfOperator copy() {
		return new TextStateOperator(operator, value);
	}

	public String getOperator() {
		return operator;
	}
}
