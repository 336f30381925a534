package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.ContentStream;
import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.Paint2;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.ColorValue;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.viewer.color.ColorSpace;

/**
 * Set the stroke (SC, SCN) or fill (sc, scn) color by its components in the current color space of
 * the graphics state
 */
public class SetColorComponentsOperator extends SetColorOperator {
	/**
	 * Constructor
	 * 
	 * @param components
	 *            the components
	 * @param stroke
	 *            true to set the stroke color
	 * @param operatorName
	 *            SC, SCN, sc or scn
	 */
	public SetColorComponentsOperator(float[] components, boolean stroke, String operatorName) {
		super(components, null, stroke, operatorName);
	}

	public void apply(RenderContext renderContext) {
		ContentStream cs = renderContext.getContentStream();
		ColorSpace space = stroke ? cs.graphicsState.strokeColorSpace : cs.graphicsState.fillColorSpace;
		if (space == null)
			space = getColorSpace();
		Paint2 paint = space == null ? null : new DeviceColor(space.toDeviceColor(components));
		if (paint == null)
			return;
		if (stroke)
			cs.setStrokePaint(paint);
		else
			cs.setFillPaint(paint);
	}

	public void applyToState(OperatorState operatorState) {
		ColorValue current = stroke ? operatorState.strokeColor : operatorState.fillColor;
		if (current == null)
			super.applyToState(operatorState);
		else if (stroke)
			operatorState.strokeComponents = components;
		else
			operatorState.fillComponents = components;
	}

	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperator(getOperator(), components);
	}

	public PdfOperator copy() {
		return new SetColorComponentsOperator(components, stroke, getOperator());
	}
}
