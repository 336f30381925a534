package com.solvalio.pdf.content;

import com.solvalio.viewer.color.DeviceGray;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Stack;

/**
 * The target content operators are applied to: a Graphics2D to draw into, and the state of the content
 * stream being drawn. saveGraphicsState() and restoreGraphicsState() form the q/Q stack; they save
 * the graphics transform, clip, stroke, paint and composite together with the graphics state.
 */
public class RenderContext {
	/**
	 * The text matrix passed to a font that draws text placed by the graphics transform alone: the
	 * identity. It is shared and must not be changed.
	 */
	public static final AffineTransform DEFAULT_RENDER_MODE = new AffineTransform();

	/**
	 * The Graphics2D drawn into
	 */
	public Graphics2D graphics;

	protected ContentStream contentStream;

	private Stack saved = new Stack();

	/**
	 * Everything a save covers
	 */
	private static class SavedState {
		AffineTransform transform;
		Shape clip;
		Stroke stroke;
		Paint paint;
		Composite composite;
		GraphicsState graphicsState;
	}

	/**
	 * Constructor
	 * 
	 * @param graphics
	 *            the Graphics2D to draw into
	 */
	public RenderContext(Graphics2D graphics) {
		this.graphics = graphics;
		this.contentStream = new ContentStream(createInitialState());
	}

	/**
	 * Constructor: draw into an image
	 * 
	 * @param image
	 *            the image
	 */
	public RenderContext(BufferedImage image) {
		this(image.createGraphics());
	}

	private static GraphicsState createInitialState() {
		// The initial colors are black in DeviceGray for both stroke and fill.
		GraphicsState state = new GraphicsState();
		state.fillPaint = new DeviceColor(Color.black);
		state.strokePaint = new DeviceColor(Color.black);
		state.fillColorSpace = DeviceGray.getInstance();
		state.strokeColorSpace = DeviceGray.getInstance();
		return state;
	}

	/**
	 * Create a context drawing into the same Graphics2D.
	 * 
	 * @param copyState
	 *            true to give the new context a copy of the current graphics state, so that changes
	 *            made through it stay there; false to share the content stream state
	 * @return the new context
	 */
	public RenderContext copy(boolean copyState) {
		RenderContext copy = new RenderContext(graphics);
		if (copyState)
			copy.contentStream = new ContentStream(contentStream.graphicsState.copy());
		else
			copy.contentStream = contentStream;
		return copy;
	}

	/**
	 * Get the state of the content stream being drawn
	 * 
	 * @return the ContentStream
	 */
	public ContentStream getContentStream() {
		return contentStream;
	}

	/**
	 * Get the state of the content stream being drawn: the same as getContentStream()
	 * 
	 * @return the ContentStream
	 */
	public ContentStream getState() {
		return getContentStream();
	}

	/**
	 * Start drawing a new content stream: drop the saved states and go back to the initial graphics
	 * state and stroke. The graphics transform and clip are left as they are.
	 */
	public void reset() {
		saved.clear();
		contentStream.setGraphicsState(createInitialState());
		// The PDF line defaults: width 1, butt cap, miter join, miter limit 10.
		graphics.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f));
	}

	/**
	 * Save the graphics state (q)
	 */
	public void saveGraphicsState() {
		SavedState state = new SavedState();
		state.transform = graphics.getTransform();
		state.clip = graphics.getClip();
		state.stroke = graphics.getStroke();
		state.paint = graphics.getPaint();
		state.composite = graphics.getComposite();
		state.graphicsState = contentStream.graphicsState.copy();
		saved.push(state);
	}

	/**
	 * Restore the graphics state saved last (Q). The text position is kept, since it is not part of the
	 * graphics state. A restore without a matching save is ignored.
	 */
	public void restoreGraphicsState() {
		if (saved.isEmpty())
			return;

		SavedState state = (SavedState) saved.pop();
		// The transform is set before the clip, since the saved clip is in the saved user space.
		graphics.setTransform(state.transform);
		graphics.setClip(state.clip);
		graphics.setStroke(state.stroke);
		graphics.setPaint(state.paint);
		graphics.setComposite(state.composite);
		state.graphicsState.takeTextPosition(contentStream.graphicsState);
		contentStream.setGraphicsState(state.graphicsState);
	}

	/**
	 * Save the graphics state and then concatenate a transform; restoreGraphicsState() undoes both.
	 * 
	 * @param transform
	 *            the transform
	 */
	public void applyTransform(AffineTransform transform) {
		saveGraphicsState();
		graphics.transform(transform);
		contentStream.graphicsState.concatenate(transform);
	}

	/**
	 * Save the graphics state and then scale; restore() undoes both.
	 * 
	 * @param sx
	 *            the horizontal scale
	 * @param sy
	 *            the vertical scale
	 */
	public void saveAndScale(double sx, double sy) {
		applyTransform(AffineTransform.getScaleInstance(sx, sy));
	}

	/**
	 * Restore the graphics state: the same as restoreGraphicsState()
	 */
	public void restore() {
		restoreGraphicsState();
	}

	/**
	 * Set the line width
	 * 
	 * @param width
	 *            the width in user space; 0 means the thinnest line the device can draw
	 */
	public void setLineWidth(float width) {
		BasicStroke s = currentStroke();
		graphics.setStroke(new BasicStroke(width, s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
	}

	/**
	 * Set the line cap style: 0 butt, 1 round, 2 projecting square. Other values are ignored.
	 * 
	 * @param cap
	 *            the cap style
	 */
	public void setLineCap(int cap) {
		// The PDF values match the BasicStroke constants CAP_BUTT, CAP_ROUND and CAP_SQUARE.
		if (cap < 0 || cap > 2)
			return;
		BasicStroke s = currentStroke();
		graphics.setStroke(new BasicStroke(s.getLineWidth(), cap, s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
	}

	/**
	 * Set the line join style: 0 miter, 1 round, 2 bevel. Other values are ignored.
	 * 
	 * @param join
	 *            the join style
	 */
	public void setLineJoin(int join) {
		// The PDF values match the BasicStroke constants JOIN_MITER, JOIN_ROUND and JOIN_BEVEL.
		if (join < 0 || join > 2)
			return;
		BasicStroke s = currentStroke();
		graphics.setStroke(new BasicStroke(s.getLineWidth(), s.getEndCap(), join, s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
	}

	private BasicStroke currentStroke() {
		Stroke stroke = graphics.getStroke();
		if (stroke instanceof BasicStroke)
			return (BasicStroke) stroke;
		return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);
	}

	/**
	 * Set the blend mode (BM) of the graphics state
	 * 
	 * @param blendMode
	 *            the blend mode name
	 */
	public void setBlendMode(String blendMode) {
		contentStream.graphicsState.blendMode = blendMode;
	}

	/**
	 * Fill a shape with the fill paint of the graphics state
	 * 
	 * @param shape
	 *            the shape, in user space
	 */
	public void fillShape(Shape shape) {
		throw new UnsupportedOperationException("PENDING Render and print PDF pages");
	}

	/**
	 * Stroke a shape with the stroke paint of the graphics state and the current stroke
	 * 
	 * @param shape
	 *            the shape, in user space
	 */
	public void strokeShape(Shape shape) {
		throw new UnsupportedOperationException("PENDING Render and print PDF pages");
	}

	/**
	 * Fill glyphs with the fill paint of the graphics state
	 * 
	 * @param glyphs
	 *            the glyphs
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 */
	public void fillGlyphs(GlyphVector glyphs, int x, int y) {
		throw new UnsupportedOperationException("PENDING Render and print PDF pages");
	}

	/**
	 * Draw glyphs with the fill paint of the graphics state
	 * 
	 * @param glyphs
	 *            the glyphs
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 */
	public void drawGlyphVector(GlyphVector glyphs, float x, float y) {
		throw new UnsupportedOperationException("PENDING Render and print PDF pages");
	}

	/**
	 * Add a shape to the clip collected for the clipping text render modes
	 * 
	 * @param shape
	 *            the shape, in user space
	 */
	public void addClip(Shape shape) {
		throw new UnsupportedOperationException("PENDING Render and print PDF pages");
	}
}
