package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.ContentStream;
import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.ColorValue;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.viewer.color.ColorSpace;

/**
 * Set the stroke (CS) or fill (cs) color space, and the initial color of that space
 */
public class SetColorSpaceOperator implements ColorSource {
	protected String name;
	protected ColorSpace colorSpace;
	protected boolean stroke;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the name of the space in the content stream
	 * @param colorSpace
	 *            the color space
	 * @param stroke
	 *            true for CS, false for cs
	 */
	public SetColorSpaceOperator(String name, ColorSpace colorSpace, boolean stroke) {
		this.name = name;
		this.colorSpace = colorSpace;
		this.stroke = stroke;
	}

	/**
	 * Get the color space
	 * 
	 * @return the ColorSpace
	 */
	public ColorSpace getColorSpace() {
		return colorSpace;
	}

	public void apply(RenderContext renderContext) {
		ContentStream cs = renderContext.getContentStream();
		DeviceColor initial = new DeviceColor(colorSpace.toDeviceColor(colorSpace.getInitialColor()));
		if (stroke) {
			cs.setStrokeColorSpace(colorSpace);
			cs.setStrokePaint(initial);
		} else {
			cs.setFillColorSpace(colorSpace);
			cs.setFillPaint(initial);
		}
	}

	public void applyToState(OperatorState operatorState) {
		if (stroke) {
			operatorState.strokeColor = new ColorValue(colorSpace);
			operatorState.strokeComponents = colorSpace.getInitialColor();
		} else {
			operatorState.fillColor = new ColorValue(colorSpace);
			operatorState.fillComponents = colorSpace.getInitialColor();
		}
	}

	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperator(getOperator(), new PdfName(name));
	}

	public PdfOperator copy() {
		return new SetColorSpaceOperator(name, colorSpace, stroke);
	}

	public String getOperator() {
		return stroke ? "CS" : "cs"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
