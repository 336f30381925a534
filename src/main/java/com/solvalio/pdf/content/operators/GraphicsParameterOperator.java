package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.graphics.SoftMask;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;

/**
 * Set one parameter of the graphics state: the miter limit (M), the flatness (i), the rendering
 * intent (ri), or, as entries of a graphics state parameter dictionary, the stroke and fill alpha
 * (CA, ca) and the soft mask (SMask)
 */
public class GraphicsParameterOperator implements GraphicsStateOperator {
	protected String key;
	protected Object value;

	/**
	 * Constructor
	 * 
	 * @param key
	 *            M, i, ri, CA, ca or SMask
	 * @param value
	 *            a Float for M, i, CA and ca, a String for ri, the soft mask or null for SMask
	 */
	public GraphicsParameterOperator(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Get the value set by this operator
	 * 
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	public void apply(RenderContext renderContext) {
		set(renderContext.getContentStream().graphicsState);
		if (key.equals("M")) //$NON-NLS-1$
			renderContext.setMiterLimit(((Float) value).floatValue());
		else if (value instanceof SoftMask)
			// The mask is in the space of the gs that sets it.
			renderContext.getContentStream().graphicsState.softMask = ((SoftMask) value).inSpace(renderContext.graphics.getTransform());
	}

	public void applyToState(OperatorState operatorState) {
		set(operatorState.graphicsState);
	}

	private void set(GraphicsState gs) {
		float f = value instanceof Float ? ((Float) value).floatValue() : 0;
		switch (key) {
		case "i": //$NON-NLS-1$
			gs.flatness = f;
			break;
		case "ri": //$NON-NLS-1$
			gs.renderingIntent = (String) value;
			break;
		case "CA": //$NON-NLS-1$
			gs.strokeAlpha = Math.max(0, Math.min(1, f));
			break;
		case "ca": //$NON-NLS-1$
			gs.fillAlpha = Math.max(0, Math.min(1, f));
			break;
		case "SMask": //$NON-NLS-1$
			gs.softMask = value;
			break;
		default:
		}
	}

	/**
	 * Write M, i and ri; the entries of a parameter dictionary are written by the gs operator
	 */
	public void write(ContentWriter contentWriter) {
		if (key.equals("ri")) //$NON-NLS-1$
			contentWriter.writeOperator(key, new PdfName((String) value));
		else if (key.equals("M") || key.equals("i")) //$NON-NLS-1$ //$NON-NLS-2$
			contentWriter.writeOperator(key, ((Float) value).floatValue());
	}

	public PdfOperator copy() {
		return new GraphicsParameterOperator(key, value);
	}

	public String getOperator() {
		return key;
	}
}
