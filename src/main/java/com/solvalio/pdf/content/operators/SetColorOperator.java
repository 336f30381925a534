package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.state.ColorValue;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.ContentStream;
import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.Paint2;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.viewer.color.ColorSpace;
import com.solvalio.viewer.color.DeviceCMYK;
import com.solvalio.viewer.color.DeviceGray;
import com.solvalio.viewer.color.DeviceRGB;

/**
 * Sets a color
 */
public class SetColorOperator implements ColorSource, StreamWritable {
	protected float components[];
	protected ColorSpace colorSpace;
	protected Paint2 cachedPaint;
	protected boolean stroke;
	private String operatorName;

	/**
	 * Constructor
	 * 
	 * @param components
	 *            the components of the color to set
	 * @param colorSpace
	 *            the color space of the color to set
	 * @param stroke
	 *            true if setting the stroke color, false if setting the fill
	 *            color
	 * @param operatorName
	 *            explicitly set the operator name (default will be based on the
	 *            colorSpace type and if is a stroke operation)
	 */
	public SetColorOperator(float components[], ColorSpace colorSpace, boolean stroke, String operatorName) {
		this.components = components;
		this.colorSpace = colorSpace;
		this.stroke = stroke;
		this.operatorName = operatorName;
	}

	/**
	 * Constructor
	 * 
	 * @param components
	 *            the components of the color to set
	 * @param colorSpace
	 *            the color space of the color to set
	 * @param stroke
	 *            true if setting the stroke color, false if setting the fill
	 *            color
	 */
	public SetColorOperator(float components[], ColorSpace colorSpace, boolean stroke) {
		// Derives the operator name from the component count: 3 gives RG/rg, 4 gives K/k, and 1
		// gives G/g. Null components or any other count leave the name null.
		this(components, colorSpace, stroke, null);

		if (components != null) {
			if (components.length == 3) {
				if (stroke)
					operatorName = "RG";
				else
					operatorName = "rg";
			} else if (components.length == 4) {
				if (stroke)
					operatorName = "K";
				else
					operatorName = "k";
			} else if (components.length == 1) {
				if (stroke)
					operatorName = "G";
				else
					operatorName = "g";
			}
		}
	}

	/**
	 * Apply the operator: set the stroke or fill color.
	 */
	public void apply(RenderContext renderContext) {
		ContentStream contentStream = renderContext.getContentStream();
		if (stroke) {
			contentStream.setStrokePaint(createPaint(contentStream));
			contentStream.setStrokeColorSpace(colorSpace);
		} else {
			contentStream.setFillPaint(createPaint(contentStream));
			contentStream.setFillColorSpace(colorSpace);
		}
	}

	/**
	 * Create the Paint2 representing the color set by this operator
	 * 
	 * @param contentStream
	 *            the current ContentStream
	 * @return the Paint2
	 */
	protected Paint2 createPaint(ContentStream contentStream) {
		// The paint is built on the first call and reused after that, so later changes to
		// colorSpace or components do not show up in it. With no color space, only 3 components
		// (RGB) or 1 component (gray, spread as g,g,g) produce a paint. Any other count returns
		// null.
		if (cachedPaint == null) {
			if (colorSpace == null) {
				if (components.length == 3)
					cachedPaint = new DeviceColor(components[0], components[1], components[2]);
				else if (components.length == 1)
					cachedPaint = new DeviceColor(components[0], components[0], components[0]);
			} else {
				cachedPaint = new DeviceColor(colorSpace.toDeviceColor(components));
			}
		}
		return cachedPaint;
	}

	/**
	 * Write this operator to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		// Color spaces are compared by identity against the singletons. && binds tighter than ||,
		// so RG/rg is written for a null space with 3 components or for the DeviceRGB instance.
		// When no branch matches, nothing is written.
		if (colorSpace == null && components.length == 3 || colorSpace == DeviceRGB.getInstance()) {
			if (stroke)
				contentWriter.writeOperator("RG", components);
			else
				contentWriter.writeOperator("rg", components);
		} else if (colorSpace == null && components.length == 4 || colorSpace == DeviceCMYK.getInstance()) {
			if (stroke)
				contentWriter.writeOperator("K", components);
			else
				contentWriter.writeOperator("k", components);
		} else if (colorSpace == null && components.length == 1 || colorSpace == DeviceGray.getInstance()) {
			if (stroke)
				contentWriter.writeOperator("G", components);
			else
				contentWriter.writeOperator("g", components);
		}
	}

	/**
	 * Get the components of the color set by this operator
	 * 
	 * @return the color components
	 */
	public float[] getComponents() {
		return components;
	}

	/**
	 * Check if this operator is setting the stroke color
	 * 
	 * @return true if stroke, false otherwise
	 */
	public boolean isStroke() {
		return stroke;
	}

	/**
	 * Get the color space of the color set by this operator
	 * 
	 * @return the ColorSpace
	 */
	public ColorSpace getColorSpace() {
		// A null space is inferred from the component count. A null space with 4 components
		// returns null.
		if (colorSpace == null && components.length == 3)
			return DeviceRGB.getInstance();
		else if (colorSpace == null && components.length == 1)
			return DeviceGray.getInstance();

		return colorSpace;
	}

	/**
	 * Apply this operator to an OperatorState
	 * 
	 * @param operatorState
	 *            the OperatorState
	 */
	public void applyToState(OperatorState operatorState) {
		if (isStroke()) {
			// The components array is stored by reference, not copied.
			operatorState.strokeComponents = components;
			// With no color space, 3 components mean DeviceRGB and every other count means
			// DeviceGray.
			if (colorSpace == null) {
				if (components.length == 3)
					operatorState.strokeColor = new ColorValue(DeviceRGB.getInstance());
				else
					operatorState.strokeColor = new ColorValue(DeviceGray.getInstance());
			} else
				operatorState.strokeColor = new ColorValue(colorSpace);
		} else {
			operatorState.fillComponents = components;
			if (colorSpace == null) {
				if (components.length == 3)
					operatorState.fillColor = new ColorValue(DeviceRGB.getInstance());
				else
					operatorState.fillColor = new ColorValue(DeviceGray.getInstance());
			} else
				operatorState.fillColor = new ColorValue(colorSpace);
		}
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		// The copy shares the components array and does not carry over cachedPaint.
		return new SetColorOperator(components, colorSpace, stroke, operatorName);
	}

	@Override
	public String getOperator() {
		return operatorName;
	}
}
