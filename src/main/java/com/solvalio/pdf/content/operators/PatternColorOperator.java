package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.ContentStream;
import com.solvalio.pdf.content.Paint2;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.graphics.PdfPattern;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.viewer.color.ColorSpace;
import com.solvalio.viewer.color.PatternColorSpace;

/**
 * Set the stroke or fill color to a pattern (SCN, scn with a pattern name); uncolored tiling
 * patterns also take the components of their color
 */
public class PatternColorOperator implements ColorSource {
	protected String name;
	protected PdfPattern pattern;
	protected float[] components;
	protected boolean stroke;
	protected String operator;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the resource name of the pattern
	 * @param pattern
	 *            the pattern
	 * @param components
	 *            the color of an uncolored pattern, in the underlying space; empty otherwise
	 * @param stroke
	 *            true to set the stroke color
	 * @param operator
	 *            SCN or scn
	 */
	public PatternColorOperator(String name, PdfPattern pattern, float[] components, boolean stroke, String operator) {
		this.name = name;
		this.pattern = pattern;
		this.components = components;
		this.stroke = stroke;
		this.operator = operator;
	}

	public void apply(RenderContext renderContext) {
		ContentStream cs = renderContext.getContentStream();
		ColorSpace space = stroke ? cs.graphicsState.strokeColorSpace : cs.graphicsState.fillColorSpace;
		ColorSpace underlying = space instanceof PatternColorSpace ? ((PatternColorSpace) space).getUnderlying() : null;
		Paint2 paint = pattern.createPaint(components.length > 0 && underlying != null ? underlying.toDeviceColor(components) : null);
		if (stroke)
			cs.setStrokePaint(paint);
		else
			cs.setFillPaint(paint);
	}

	/**
	 * A pattern leaves the recorded color space as set by the CS or cs before it
	 */
	public void applyToState(OperatorState operatorState) {
		if (stroke)
			operatorState.strokeComponents = components;
		else
			operatorState.fillComponents = components;
	}

	public void write(ContentWriter contentWriter) {
		PdfObject[] operands = new PdfObject[components.length + 1];
		for (int i = 0; i < components.length; i++)
			operands[i] = new PdfNumber(components[i]);
		operands[components.length] = new PdfName(name);
		contentWriter.writeOperator(operator, operands);
	}

	public PdfOperator copy() {
		return new PatternColorOperator(name, pattern, components, stroke, operator);
	}

	public String getOperator() {
		return operator;
	}
}
