package com.solvalio.pdf.content;

import com.solvalio.viewer.color.ColorSpace;

/**
 * The state of a content stream while it is drawn: the current graphics state, which the operators
 * change and the RenderContext saves and restores.
 */
public class ContentStream {
	/**
	 * The current graphics state
	 */
	public GraphicsState graphicsState;

	/**
	 * The current graphics state under the name the fonts use for its text parameters: always the
	 * same object as graphicsState
	 */
	public GraphicsState textState;

	/**
	 * Constructor: the initial graphics state
	 */
	public ContentStream() {
		this(new GraphicsState());
	}

	/**
	 * Constructor
	 * 
	 * @param graphicsState
	 *            the current graphics state
	 */
	public ContentStream(GraphicsState graphicsState) {
		setGraphicsState(graphicsState);
	}

	/**
	 * Replace the current graphics state (on restore)
	 * 
	 * @param graphicsState
	 *            the new current graphics state
	 */
	public void setGraphicsState(GraphicsState graphicsState) {
		// Both names must always refer to the same state.
		this.graphicsState = graphicsState;
		this.textState = graphicsState;
	}

	/**
	 * Set the fill color or pattern
	 * 
	 * @param paint
	 *            the Paint2
	 */
	public void setFillPaint(Paint2 paint) {
		graphicsState.fillPaint = paint;
	}

	/**
	 * Set the stroke color or pattern
	 * 
	 * @param paint
	 *            the Paint2
	 */
	public void setStrokePaint(Paint2 paint) {
		graphicsState.strokePaint = paint;
	}

	/**
	 * Set the color space of the fill color
	 * 
	 * @param colorSpace
	 *            the ColorSpace
	 */
	public void setFillColorSpace(ColorSpace colorSpace) {
		graphicsState.fillColorSpace = colorSpace;
	}

	/**
	 * Set the color space of the stroke color
	 * 
	 * @param colorSpace
	 *            the ColorSpace
	 */
	public void setStrokeColorSpace(ColorSpace colorSpace) {
		graphicsState.strokeColorSpace = colorSpace;
	}
}
