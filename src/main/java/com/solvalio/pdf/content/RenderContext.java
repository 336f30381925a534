package com.solvalio.pdf.content;

import com.solvalio.pdf.content.graphics.BlendComposite;
import com.solvalio.viewer.color.DeviceGray;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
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

	private int floor;
	private Shape pendingClip;
	private Area textClip;
	private AffineTransform patternBase = new AffineTransform();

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
		copy.patternBase = patternBase;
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
		floor = 0;
		pendingClip = null;
		textClip = null;
		patternBase = graphics.getTransform();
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
		if (saved.size() <= floor)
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
		graphics.setStroke(new BasicStroke(Math.abs(width), s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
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
	 * Set the miter limit
	 * 
	 * @param limit
	 *            the limit; values below 1 are ignored
	 */
	public void setMiterLimit(float limit) {
		if (limit < 1)
			return;
		BasicStroke s = currentStroke();
		graphics.setStroke(new BasicStroke(s.getLineWidth(), s.getEndCap(), s.getLineJoin(), limit, s.getDashArray(), s.getDashPhase()));
	}

	/**
	 * Set the line dash pattern. An empty array, or one without a positive length, draws solid
	 * lines.
	 * 
	 * @param dash
	 *            the lengths of dashes and gaps, in user space
	 * @param phase
	 *            the distance into the pattern at which lines start
	 */
	public void setDash(float[] dash, float phase) {
		boolean valid = dash != null && dash.length > 0;
		float sum = 0;
		for (int i = 0; valid && i < dash.length; i++) {
			valid = dash[i] >= 0;
			sum += dash[i];
		}
		BasicStroke s = currentStroke();
		graphics.setStroke(new BasicStroke(s.getLineWidth(), s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), valid && sum > 0 ? dash
				: null, valid && sum > 0 ? Math.max(0, phase) : 0));
	}

	/**
	 * Concatenate a matrix to the current transformation matrix (cm). It is held by the graphics
	 * transform; the matrix of the graphics state only gathers the transforms applied for text
	 * (applyTransform), which text strokes are scaled by.
	 * 
	 * @param matrix
	 *            the matrix
	 */
	public void concatenate(AffineTransform matrix) {
		graphics.transform(matrix);
	}

	/**
	 * Get the transform from the pattern space of the content being drawn (the default space of
	 * the page, or of the form being drawn) to the device
	 * 
	 * @return the transform (the instance held by this context)
	 */
	public AffineTransform getPatternBase() {
		return patternBase;
	}

	/**
	 * Set the pattern space: a form sets its own space while it is drawn
	 * 
	 * @param base
	 *            the transform from pattern space to the device
	 */
	public void setPatternBase(AffineTransform base) {
		patternBase = base;
	}

	/**
	 * Set the Java2D paint and composite for filling or stroking with the current graphics state
	 */
	private void usePaint(boolean stroke) {
		GraphicsState gs = contentStream.graphicsState;
		Paint2 paint = stroke ? gs.strokePaint : gs.fillPaint;
		graphics.setPaint(paint == null ? Color.black : paint.getPaint(this));
		graphics.setComposite(getComposite(stroke ? gs.strokeAlpha : gs.fillAlpha));
	}

	/**
	 * Get the composite for drawing with an alpha in the current blend mode
	 * 
	 * @param alpha
	 *            the constant alpha
	 * @return the composite
	 */
	public Composite getComposite(float alpha) {
		return BlendComposite.getInstance(contentStream.graphicsState.blendMode, alpha);
	}

	/**
	 * Fill a shape with the fill paint of the graphics state, by the winding rule of the shape
	 * 
	 * @param shape
	 *            the shape, in user space
	 */
	public void fillShape(final Shape shape) {
		paint(shape, new Runnable() {
			public void run() {
				usePaint(false);
				graphics.fill(shape);
			}
		});
	}

	/**
	 * Fill a path by a winding rule
	 * 
	 * @param path
	 *            the path, in user space
	 * @param evenOdd
	 *            true for the even-odd rule, false for the nonzero winding rule
	 */
	public void fillPath(Shape path, boolean evenOdd) {
		fillShape(withRule(path, evenOdd));
	}

	/**
	 * Stroke a shape with the stroke paint of the graphics state and the current stroke
	 * 
	 * @param shape
	 *            the shape, in user space
	 */
	public void strokeShape(final Shape shape) {
		// Bounds are only needed for drawing through a soft mask.
		paint(contentStream.graphicsState.softMask == null ? null : graphics.getStroke().createStrokedShape(shape), new Runnable() {
			public void run() {
				usePaint(true);
				graphics.draw(shape);
			}
		});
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
		drawGlyphVector(glyphs, x, y);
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
	public void drawGlyphVector(final GlyphVector glyphs, final float x, final float y) {
		paint(contentStream.graphicsState.softMask == null ? null : glyphs.getOutline(x, y), new Runnable() {
			public void run() {
				usePaint(false);
				graphics.drawGlyphVector(glyphs, x, y);
			}
		});
	}

	/**
	 * Add a shape to the clip collected for the clipping text render modes; the clip takes effect
	 * at the end of the text object
	 * 
	 * @param shape
	 *            the shape, in user space
	 */
	public void addClip(Shape shape) {
		Area area = new Area(graphics.getTransform().createTransformedShape(shape));
		if (textClip == null)
			textClip = area;
		else
			textClip.add(area);
	}

	/**
	 * End a text object: intersect the clip with the glyphs collected by addClip()
	 */
	public void endText() {
		if (textClip == null)
			return;
		AffineTransform transform = graphics.getTransform();
		graphics.setTransform(new AffineTransform());
		graphics.clip(textClip);
		graphics.setTransform(transform);
		textClip = null;
	}

	/**
	 * Intersect the clip with a path
	 * 
	 * @param path
	 *            the path, in user space
	 * @param evenOdd
	 *            true for the even-odd rule
	 */
	public void clipPath(Shape path, boolean evenOdd) {
		graphics.clip(withRule(path, evenOdd));
	}

	/**
	 * Set the clip of W or W*: it takes effect when the path is painted or ended
	 * 
	 * @param path
	 *            the path, in user space
	 * @param evenOdd
	 *            true for the even-odd rule
	 */
	public void setPendingClip(Shape path, boolean evenOdd) {
		pendingClip = withRule(path, evenOdd);
	}

	/**
	 * End a path: apply the clip set by W or W* for it, if any
	 */
	public void endPath() {
		if (pendingClip != null)
			graphics.clip(pendingClip);
		pendingClip = null;
	}

	private static Shape withRule(Shape path, boolean evenOdd) {
		int rule = evenOdd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO;
		if (path instanceof Path2D && ((Path2D) path).getWindingRule() == rule)
			return path;
		Path2D.Double p = new Path2D.Double(path);
		p.setWindingRule(rule);
		return p;
	}

	/**
	 * Fill the clip area with a paint in user space, as the sh operator does with a shading
	 * 
	 * @param paint
	 *            the paint
	 * @param bounds
	 *            the bounds of the paint in user space, or null
	 */
	public void fillArea(Paint paint, Shape bounds) {
		Shape area = graphics.getClip();
		if (area == null)
			area = new Rectangle2D.Double(-1e5, -1e5, 2e5, 2e5);
		if (bounds != null) {
			Area a = new Area(area);
			a.intersect(new Area(bounds));
			area = a;
		}
		final Shape fill = area;
		final Paint p = paint;
		paint(area, new Runnable() {
			public void run() {
				graphics.setPaint(p);
				graphics.setComposite(getComposite(contentStream.graphicsState.fillAlpha));
				graphics.fill(fill);
			}
		});
	}

	/**
	 * Draw an image into the unit square of user space, its first row at the top
	 * 
	 * @param image
	 *            the image
	 * @param interpolate
	 *            true to smooth the image when it is enlarged
	 */
	public void drawImage(final BufferedImage image, final boolean interpolate) {
		paint(new Rectangle2D.Double(0, 0, 1, 1), new Runnable() {
			public void run() {
				drawImageNow(image, interpolate);
			}
		});
	}

	private void drawImageNow(BufferedImage image, boolean interpolate) {
		int w = image.getWidth();
		int h = image.getHeight();
		AffineTransform at = new AffineTransform(1.0 / w, 0, 0, -1.0 / h, 0, 1);
		AffineTransform device = new AffineTransform(graphics.getTransform());
		device.concatenate(at);
		// Enlarged images are drawn with sharp samples unless they ask to be smoothed.
		boolean enlarged = Math.sqrt(Math.abs(device.getDeterminant())) > 1.5;
		Object old = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, enlarged && !interpolate ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
				: RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.setComposite(getComposite(contentStream.graphicsState.fillAlpha));
		graphics.drawImage(image, at, null);
		if (old != null)
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, old);
	}

	/**
	 * Draw the operators of a form (or appearance) through its matrix, clipped to its bounding
	 * box. The graphics state is saved around the form, its unbalanced restores cannot reach the
	 * states saved outside it, and a failing operator does not stop the others.
	 * 
	 * @param operators
	 *            the operators (PdfOperator)
	 * @param matrix
	 *            the form matrix, or null
	 * @param bbox
	 *            the bounding box in form space, or null
	 */
	public void drawForm(java.util.List operators, AffineTransform matrix, Rectangle2D bbox) {
		int oldFloor = floor;
		int depth = saved.size();
		AffineTransform oldBase = patternBase;
		saveGraphicsState();
		floor = saved.size();
		try {
			if (matrix != null)
				concatenate(matrix);
			if (bbox != null)
				graphics.clip(bbox);
			patternBase = graphics.getTransform();
			for (int i = 0; i < operators.size(); i++)
				try {
					((com.solvalio.pdf.content.operators.PdfOperator) operators.get(i)).apply(this);
				} catch (RuntimeException e) {
					com.solvalio.license.LicenseValidator.logDebugException(e);
				}
		} finally {
			floor = depth;
			while (saved.size() > depth)
				restoreGraphicsState();
			floor = oldFloor;
			patternBase = oldBase;
			pendingClip = null;
		}
	}

	/**
	 * Draw a transparency group: its content is drawn with full alpha and no soft mask into a
	 * layer, which is then put on the page with the alpha, blend mode and soft mask in effect
	 * 
	 * @param operators
	 *            the operators of the group (PdfOperator)
	 * @param matrix
	 *            the form matrix, or null
	 * @param bbox
	 *            the bounding box in form space, or null
	 */
	public void drawGroup(final java.util.List operators, final AffineTransform matrix, final Rectangle2D bbox) {
		final GraphicsState gs = contentStream.graphicsState;
		if (gs.fillAlpha >= 1 && gs.softMask == null && BlendComposite.getInstance(gs.blendMode, 1f) instanceof java.awt.AlphaComposite) {
			drawForm(operators, matrix, bbox);
			return;
		}
		Composite composite = getComposite(gs.fillAlpha);
		Object mask = gs.softMask;
		Shape bounds = bbox;
		if (bbox != null && matrix != null)
			bounds = matrix.createTransformedShape(bbox);
		drawLayer(bounds, new Runnable() {
			public void run() {
				saveGraphicsState();
				GraphicsState inner = contentStream.graphicsState;
				inner.fillAlpha = 1;
				inner.strokeAlpha = 1;
				inner.blendMode = "Normal"; //$NON-NLS-1$
				inner.softMask = null;
				try {
					drawForm(operators, matrix, bbox);
				} finally {
					restoreGraphicsState();
				}
			}
		}, mask, composite);
	}

	/**
	 * Run a drawing operation, through the soft mask of the graphics state if there is one
	 */
	private void paint(Shape bounds, Runnable operation) {
		Object mask = contentStream.graphicsState.softMask;
		if (mask == null)
			operation.run();
		else
			drawLayer(bounds, operation, mask, java.awt.AlphaComposite.SrcOver);
	}

	/**
	 * Run a drawing operation into a layer over the device area it draws in, take the alpha of
	 * the layer down by a soft mask, and put the layer on the page
	 */
	private void drawLayer(Shape bounds, Runnable operation, Object mask, Composite composite) {
		Shape clip = graphics.getClip();
		AffineTransform transform = graphics.getTransform();
		java.awt.Rectangle area = null;
		if (bounds != null)
			area = transform.createTransformedShape(bounds).getBounds();
		if (clip != null) {
			java.awt.Rectangle c = transform.createTransformedShape(clip).getBounds();
			area = area != null ? area.intersection(c) : c;
		}
		if (area == null || area.isEmpty())
			return;
		// A printer's device space is coarse; layers for it are drawn finer.
		boolean printer = graphics.getDeviceConfiguration().getDevice().getType() == java.awt.GraphicsDevice.TYPE_PRINTER;
		double k = printer ? 3 : 1;
		k = Math.min(k, Math.sqrt(16e6 / ((double) area.width * area.height)));
		int w = Math.max(1, (int) Math.ceil(area.width * k));
		int h = Math.max(1, (int) Math.ceil(area.height * k));
		AffineTransform toLayer = new AffineTransform(k, 0, 0, k, -area.x * k, -area.y * k);
		BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D lg = layer.createGraphics();
		lg.setRenderingHints(graphics.getRenderingHints());
		AffineTransform t = new AffineTransform(toLayer);
		t.concatenate(transform);
		lg.setTransform(t);
		lg.setClip(clip);
		lg.setStroke(graphics.getStroke());
		Graphics2D page = graphics;
		AffineTransform base = patternBase;
		graphics = lg;
		patternBase = new AffineTransform(toLayer);
		patternBase.concatenate(base);
		try {
			operation.run();
		} finally {
			graphics = page;
			patternBase = base;
			lg.dispose();
		}
		if (mask instanceof com.solvalio.pdf.content.graphics.SoftMask)
			((com.solvalio.pdf.content.graphics.SoftMask) mask).apply(layer, toLayer);
		graphics.setTransform(new AffineTransform());
		graphics.setComposite(composite);
		graphics.drawImage(layer, new AffineTransform(1 / k, 0, 0, 1 / k, area.x, area.y), null);
		graphics.setTransform(transform);
	}
}
