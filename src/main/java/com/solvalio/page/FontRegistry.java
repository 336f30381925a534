/*
 * Turns Java2D drawing calls into drawing on one PdfPage and its ContentStream. Each instance
 * keeps its own transform, paint, color, background, font, stroke, composite, hints and clip, and
 * create() copies that state into a new instance that shares the same page and stream. The clip is
 * stored already mapped to page coordinates, so later transform changes do not move it. Before
 * handing a shape, image or text to the page, draw, fill, drawString and placeImage push this
 * instance's clip with applyClip. They then pass the effective paint and the current transform.
 * Text is measured on a shared offscreen graphics, so no screen is needed.
 */
package com.solvalio.page;

import com.solvalio.page.content.ContentStream;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.imaging.ImageConverter;
import com.solvalio.pdf.objects.ContentWriter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that draws into the content stream of a page: shapes, images and text become PDF
 * operators, and the fonts drawn with are registered (and embedded) in the page resources.
 * Coordinates are those of the page seen from its top left corner, in points.
 */
public class FontRegistry extends java.awt.Graphics2D {
	/**
	 * The font text is drawn with until another is set.
	 */
	public static Font baseFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);

	/**
	 * Measures text; created once, since measuring needs no screen.
	 */
	private static Graphics2D measure;

	/**
	 * Shared with every graphics made from this one by create(), so their drawing goes into the
	 * same page and stream.
	 */
	private final PdfPage page;
	private final ContentStream contentStream;
	/**
	 * Maps user coordinates to page coordinates; setTransform and getTransform copy it, so callers
	 * never hold this instance.
	 */
	private AffineTransform transform = new AffineTransform();
	/**
	 * setColor sets both paint and color, while setPaint with a non-Color changes only paint, so
	 * color keeps the last Color set.
	 */
	private Paint paint = Color.black;
	private Color color = Color.black;
	private Color background = Color.white;
	private Font font = baseFont;
	private Stroke stroke = new BasicStroke(1f);
	/**
	 * Only the alpha of an AlphaComposite is used, by effectivePaint and placeImage; any other
	 * composite counts as alpha 1.
	 */
	private Composite composite = AlphaComposite.SrcOver;
	private RenderingHints hints = new RenderingHints(null);

	/**
	 * The clip, in page coordinates, or null for none.
	 */
	private Shape clip;

	/**
	 * A Graphics2D for the content stream of a page.
	 * 
	 * @param page
	 *            the page
	 * @param contentStream
	 *            the content stream drawn into
	 */
	public FontRegistry(PdfPage page, ContentStream contentStream) {
		// A new graphics starts with the identity transform, black paint, white background,
		// baseFont, a 1-point stroke, SrcOver and no clip.
		this.page = page;
		this.contentStream = contentStream;
	}

	/**
	 * Synchronized so that concurrent first calls build a single graphics; fractional metrics keep
	 * measured widths from being rounded to whole pixels.
	 */
	private static synchronized Graphics2D measure() {
		if (measure == null) {
			measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
			measure.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		}
		return measure;
	}

	/**
	 * The paint with the alpha of the composite applied.
	 */
	private Paint effectivePaint() {
		// Alpha is folded only into Color paints: a composite alpha of 0.5 on a color with alpha
		// 200 gives round(100.0) = 100.
		float alpha = composite instanceof AlphaComposite ? ((AlphaComposite) composite).getAlpha() : 1f;
		if (paint instanceof Color && alpha < 1f) {
			Color c = (Color) paint;
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(c.getAlpha() * alpha));
		}
		// The gradient's end points are mapped through the current transform into page
		// coordinates; with the identity transform the paint is returned unchanged.
		if (paint instanceof GradientPaint && !transform.isIdentity()) {
			GradientPaint g = (GradientPaint) paint;
			return new GradientPaint(transform.transform(g.getPoint1(), null), g.getColor1(), transform.transform(g
					.getPoint2(), null), g.getColor2(), g.isCyclic());
		}
		return paint;
	}

	/**
	 * Sets the clip of this graphics in the content stream, where another graphics of the page
	 * may have set its own.
	 */
	private void applyClip() {
		// Several graphics of one page share the page's single clip, so each drawing call resets
		// it to this graphics' own; null removes it. The PDFException is rethrown unchecked
		// because the Graphics2D methods declare no checked exceptions.
		try {
			page.setClip(clip == null ? null : new Area(clip));
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public void addRenderingHints(java.util.Map arg0) {
		hints.putAll(arg0);
	}

	/**
	 * Paint and composite are swapped for the background and SrcOver for the one fill, then
	 * restored, so clearing ignores the current alpha.
	 */
	public void clearRect(int arg0, int arg1, int arg2, int arg3) {
		Paint p = paint;
		Composite c = composite;
		paint = background;
		composite = AlphaComposite.SrcOver;
		fill(new Rectangle(arg0, arg1, arg2, arg3));
		paint = p;
		composite = c;
	}

	/**
	 * The shape is mapped to page coordinates before the intersection. For example,
	 * clipRect(0,0,100,100), then translate(50,0) and the same clipRect, leaves the page area from
	 * x 50 to 100. A null shape removes the clip.
	 */
	public void clip(java.awt.Shape arg0) {
		if (arg0 == null) {
			setClip(null);
			return;
		}
		Area area = new Area(transform.createTransformedShape(arg0));
		if (clip != null) {
			area.intersect(new Area(clip));
		}
		clip = area;
	}

	public void clipRect(int arg0, int arg1, int arg2, int arg3) {
		clip(new Rectangle(arg0, arg1, arg2, arg3));
	}

	/**
	 * Vector output keeps no pixels to copy; the call draws nothing.
	 */
	public void copyArea(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
	}

	/**
	 * The transform is copied so that the child's translate or rotate leaves the parent alone; the
	 * clip Area can be shared because clip() and setClip() replace it rather than change it.
	 */
	public java.awt.Graphics create() {
		FontRegistry g = new FontRegistry(page, contentStream);
		g.transform = new AffineTransform(transform);
		g.paint = paint;
		g.color = color;
		g.background = background;
		g.font = font;
		g.stroke = stroke;
		g.composite = composite;
		g.hints = (RenderingHints) hints.clone();
		g.clip = clip;
		return g;
	}

	/**
	 * Takes back the clip of this graphics from the content stream.
	 */
	public void dispose() {
		// Only a graphics that had a clip clears the page clip, so disposing an unclipped child
		// leaves the clip of another graphics in place.
		if (clip != null) {
			clip = null;
			applyClip();
		}
	}

	/**
	 * With a BasicStroke under a transform that scales both axes alike, the width, dashes and
	 * phase are scaled by the square root of the determinant and written as stroke operators.
	 * Under scale(2,2) the determinant is 4, so a width of 1.5 becomes 3. The BasicStroke cap and
	 * join codes 0, 1 and 2 match the PDF codes, the miter limit is raised to at least 1, and a
	 * null dash array writes "[] 0 d". Any other stroke is expanded into its outline in user space
	 * and filled, so a non-uniform scale distorts it.
	 */
	public void draw(java.awt.Shape arg0) {
		applyClip();
		Paint p = effectivePaint();
		if (stroke instanceof BasicStroke && isUniform(transform)) {
			BasicStroke bs = (BasicStroke) stroke;
			double scale = Math.sqrt(Math.abs(transform.getDeterminant()));
			StringBuffer sb = new StringBuffer();
			sb.append(ContentWriter.number(bs.getLineWidth() * scale)).append(" w ").append(bs.getEndCap()) //$NON-NLS-1$
					.append(" J ").append(bs.getLineJoin()).append(" j ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(ContentWriter.number(Math.max(1, bs.getMiterLimit()))).append(" M ["); //$NON-NLS-1$
			float[] dash = bs.getDashArray();
			for (int i = 0; dash != null && i < dash.length; i++) {
				sb.append(i > 0 ? " " : "").append(ContentWriter.number(dash[i] * scale)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			sb.append("] ").append(ContentWriter.number(bs.getDashPhase() * scale)).append(" d\n"); //$NON-NLS-1$ //$NON-NLS-2$
			contentStream.append(sb.toString());
			page.strokeShape(arg0, p, 0, 0, transform);
		} else {
			page.fillShape(stroke.createStrokedShape(arg0), p, 0, 0, transform);
		}
	}

	/**
	 * True for matrices [a -b; b a] (uniform scale with rotation) or [a b; b -a] (the same with a
	 * reflection), within 1e-9; scale(2,3) gives false.
	 */
	private static boolean isUniform(AffineTransform t) {
		return Math.abs(t.getScaleX() - t.getScaleY()) < 1e-9 && Math.abs(t.getShearX() + t.getShearY()) < 1e-9
				|| Math.abs(t.getScaleX() + t.getScaleY()) < 1e-9 && Math.abs(t.getShearX() - t.getShearY()) < 1e-9;
	}

	public void drawArc(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		draw(new Arc2D.Double(arg0, arg1, arg2, arg3, arg4, arg5, Arc2D.OPEN));
	}

	/**
	 * The glyphs are filled as outlines at the given position, not written as text operators.
	 */
	public void drawGlyphVector(java.awt.font.GlyphVector arg0, float arg1, float arg2) {
		fill(arg0.getOutline(arg1, arg2));
	}

	/**
	 * The given transform is applied inside the current one; with null the image is placed by the
	 * current transform alone, at its pixel size.
	 */
	public boolean drawImage(java.awt.Image arg0, java.awt.geom.AffineTransform arg1, java.awt.image.ImageObserver arg2) {
		AffineTransform t = new AffineTransform(transform);
		if (arg1 != null) {
			t.concatenate(arg1);
		}
		return placeImage(arg0, t, 0, 0, null);
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, java.awt.Color arg3, java.awt.image.ImageObserver arg4) {
		AffineTransform t = new AffineTransform(transform);
		t.translate(arg1, arg2);
		return placeImage(arg0, t, 0, 0, arg3);
	}

	/**
	 * A zero width or height draws nothing and still reports the image as drawn.
	 */
	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, int arg3, int arg4, java.awt.Color arg5, java.awt.image.ImageObserver arg6) {
		if (arg3 == 0 || arg4 == 0) {
			return true;
		}
		AffineTransform t = new AffineTransform(transform);
		t.translate(arg1, arg2);
		return placeImage(arg0, t, arg3, arg4, arg5);
	}

	/**
	 * The source corners are normalised with min and abs and cut to the image bounds, and only
	 * that part is placed. Destination corners (0,0)-(20,20) with source x from 10 down to 0 give
	 * scale 2, then translate(10,0) and scale(-1,1) mirror it. The last translate moves a part cut
	 * at the left or top: a source starting at x -5 puts the part 5 pixels in. An image the
	 * converter cannot turn into a BufferedImage draws nothing.
	 */
	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.awt.Color arg9, java.awt.image.ImageObserver arg10) {
		BufferedImage bi = ImageConverter.toBufferedImage(arg0);
		int sx = Math.min(arg5, arg7), sy = Math.min(arg6, arg8);
		int sw = Math.abs(arg7 - arg5), sh = Math.abs(arg8 - arg6);
		if (bi == null || sw == 0 || sh == 0) {
			return true;
		}
		Rectangle src = new Rectangle(sx, sy, sw, sh).intersection(new Rectangle(bi.getWidth(), bi.getHeight()));
		if (src.isEmpty()) {
			return true;
		}
		BufferedImage part = bi.getSubimage(src.x, src.y, src.width, src.height);
		AffineTransform t = new AffineTransform(transform);
		t.translate(arg1, arg2);
		t.scale((double) (arg3 - arg1) / sw, (double) (arg4 - arg2) / sh);
		if (arg7 < arg5) {
			t.translate(sw, 0);
			t.scale(-1, 1);
		}
		if (arg8 < arg6) {
			t.translate(0, sh);
			t.scale(1, -1);
		}
		t.translate(src.x - sx, src.y - sy);
		return placeImage(part, t, 0, 0, arg9);
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.awt.image.ImageObserver arg9) {
		return drawImage(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, arg9);
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, int arg3, int arg4, java.awt.image.ImageObserver arg5) {
		return drawImage(arg0, arg1, arg2, arg3, arg4, null, arg5);
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, java.awt.image.ImageObserver arg3) {
		return drawImage(arg0, arg1, arg2, (Color) null, arg3);
	}

	/**
	 * The filter result is drawn instead of the image; a null operation draws the image as it is.
	 */
	public void drawImage(java.awt.image.BufferedImage arg0, java.awt.image.BufferedImageOp arg1, int arg2, int arg3) {
		drawImage(arg1 != null ? arg1.filter(arg0, null) : arg0, arg2, arg3, null);
	}

	/**
	 * Draws an image with its top left corner at the origin of the transform, its size in
	 * pixels, or the given size when it is positive.
	 */
	private boolean placeImage(Image image, AffineTransform t, int width, int height, Color background) {
		// A null image draws nothing. The result is always true because the image is handed to the
		// page at once, so the observer is never needed. The composite alpha is passed only when
		// below 1, and a width or height of 0 keeps the image's own size.
		if (image == null) {
			return true;
		}
		applyClip();
		float alpha = composite instanceof AlphaComposite ? ((AlphaComposite) composite).getAlpha() : 1f;
		try {
			page.drawImageWithOpacity(image, 0, 0, width, height, background, t, null, alpha < 1f ? Float
					.valueOf(alpha) : null);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return true;
	}

	public void drawLine(int arg0, int arg1, int arg2, int arg3) {
		draw(new Line2D.Double(arg0, arg1, arg2, arg3));
	}

	public void drawOval(int arg0, int arg1, int arg2, int arg3) {
		draw(new Ellipse2D.Double(arg0, arg1, arg2, arg3));
	}

	public void drawPolygon(int[] arg0, int[] arg1, int arg2) {
		draw(new Polygon(arg0, arg1, arg2));
	}

	/**
	 * The path is left open, unlike drawPolygon; a count of zero or less draws nothing and a
	 * single point only moves.
	 */
	public void drawPolyline(int[] arg0, int[] arg1, int arg2) {
		if (arg2 <= 0) {
			return;
		}
		Path2D.Double path = new Path2D.Double();
		path.moveTo(arg0[0], arg1[0]);
		for (int i = 1; i < arg2; i++) {
			path.lineTo(arg0[i], arg1[i]);
		}
		draw(path);
	}

	public void drawRenderableImage(java.awt.image.renderable.RenderableImage arg0, java.awt.geom.AffineTransform arg1) {
		drawRenderedImage(arg0.createDefaultRendering(), arg1);
	}

	/**
	 * An image that is not a BufferedImage is copied into one with its own color model and a copy
	 * of its raster.
	 */
	public void drawRenderedImage(java.awt.image.RenderedImage arg0, java.awt.geom.AffineTransform arg1) {
		BufferedImage bi;
		if (arg0 instanceof BufferedImage) {
			bi = (BufferedImage) arg0;
		} else {
			bi = new BufferedImage(arg0.getColorModel(), arg0.copyData(null), arg0.getColorModel()
					.isAlphaPremultiplied(), null);
		}
		drawImage(bi, arg1, null);
	}

	public void drawRoundRect(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		draw(new RoundRectangle2D.Double(arg0, arg1, arg2, arg3, arg4, arg5));
	}

	/**
	 * Draws text with the font of this graphics: the standard fonts and other fonts become text
	 * operators, text they cannot show becomes glyph outlines.
	 */
	public void drawString(String arg0, float arg1, float arg2) {
		// The page receives the text, font, effective paint, position and current transform, so
		// the position is in user coordinates.
		applyClip();
		try {
			page.drawText(arg0, font, effectivePaint(), arg1, arg2, transform);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public void drawString(String arg0, int arg1, int arg2) {
		drawString(arg0, (float) arg1, (float) arg2);
	}

	/**
	 * The layout draws itself back through this graphics' own methods, measured with the same
	 * render context.
	 */
	public void drawString(java.text.AttributedCharacterIterator arg0, float arg1, float arg2) {
		new TextLayout(arg0, getFontRenderContext()).draw(this, arg1, arg2);
	}

	public void drawString(java.text.AttributedCharacterIterator arg0, int arg1, int arg2) {
		drawString(arg0, (float) arg1, (float) arg2);
	}

	public void fill(java.awt.Shape arg0) {
		applyClip();
		page.fillShape(arg0, effectivePaint(), 0, 0, transform);
	}

	public void fillArc(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		fill(new Arc2D.Double(arg0, arg1, arg2, arg3, arg4, arg5, Arc2D.PIE));
	}

	public void fillOval(int arg0, int arg1, int arg2, int arg3) {
		fill(new Ellipse2D.Double(arg0, arg1, arg2, arg3));
	}

	public void fillPolygon(int[] arg0, int[] arg1, int arg2) {
		fill(new Polygon(arg0, arg1, arg2));
	}

	public void fillRect(int arg0, int arg1, int arg2, int arg3) {
		fill(new Rectangle(arg0, arg1, arg2, arg3));
	}

	public void fillRoundRect(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		fill(new RoundRectangle2D.Double(arg0, arg1, arg2, arg3, arg4, arg5));
	}

	public java.awt.Color getBackground() {
		return background;
	}

	/**
	 * The stored clip is mapped back through the inverse of the current transform, so callers see
	 * it in today's user space; a singular transform returns null, the same as no clip.
	 */
	public java.awt.Shape getClip() {
		if (clip == null) {
			return null;
		}
		try {
			return transform.createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public java.awt.Rectangle getClipBounds() {
		Shape c = getClip();
		return c != null ? c.getBounds() : null;
	}

	public java.awt.Color getColor() {
		return color;
	}

	public java.awt.Composite getComposite() {
		return composite;
	}

	public java.awt.GraphicsConfiguration getDeviceConfiguration() {
		return measure().getDeviceConfiguration();
	}

	public java.awt.Font getFont() {
		return font;
	}

	/**
	 * Metrics come from the shared offscreen graphics, with fractional metrics on.
	 */
	public java.awt.FontMetrics getFontMetrics(java.awt.Font arg0) {
		return measure().getFontMetrics(arg0);
	}

	public java.awt.font.FontRenderContext getFontRenderContext() {
		// Identity transform with antialiasing and fractional metrics, matching the settings used
		// for measuring.
		return new FontRenderContext(null, true, true);
	}

	public java.awt.Paint getPaint() {
		return paint;
	}

	public Object getRenderingHint(java.awt.RenderingHints.Key arg0) {
		return hints.get(arg0);
	}

	public java.awt.RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	public java.awt.Stroke getStroke() {
		return stroke;
	}

	public java.awt.geom.AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	/**
	 * The stroke is applied in user space before the transform, and the test rectangle is compared
	 * in page coordinates within the clip.
	 */
	public boolean hit(java.awt.Rectangle arg0, java.awt.Shape arg1, boolean arg2) {
		Shape s = arg2 ? stroke.createStrokedShape(arg1) : arg1;
		s = transform.createTransformedShape(s);
		if (clip != null) {
			Area a = new Area(s);
			a.intersect(new Area(clip));
			s = a;
		}
		return s.intersects(arg0);
	}

	public void rotate(double arg0, double arg1, double arg2) {
		transform.rotate(arg0, arg1, arg2);
	}

	public void rotate(double arg0) {
		transform.rotate(arg0);
	}

	public void scale(double arg0, double arg1) {
		transform.scale(arg0, arg1);
	}

	public void setBackground(java.awt.Color arg0) {
		background = arg0;
	}

	public void setClip(int arg0, int arg1, int arg2, int arg3) {
		setClip(new Rectangle(arg0, arg1, arg2, arg3));
	}

	/**
	 * Replaces rather than intersects the clip, mapping the shape through the transform in force
	 * now.
	 */
	public void setClip(java.awt.Shape arg0) {
		clip = arg0 != null ? new Area(transform.createTransformedShape(arg0)) : null;
	}

	/**
	 * A null color is ignored; the paint follows the color so later drawing uses it.
	 */
	public void setColor(java.awt.Color arg0) {
		if (arg0 != null) {
			color = arg0;
			paint = arg0;
		}
	}

	public void setComposite(java.awt.Composite arg0) {
		if (arg0 != null) {
			composite = arg0;
		}
	}

	public void setFont(java.awt.Font arg0) {
		if (arg0 != null) {
			font = arg0;
		}
	}

	/**
	 * Colors go through setColor to keep color and paint in step; null is ignored.
	 */
	public void setPaint(java.awt.Paint arg0) {
		if (arg0 instanceof Color) {
			setColor((Color) arg0);
		} else if (arg0 != null) {
			paint = arg0;
		}
	}

	public void setPaintMode() {
		composite = AlphaComposite.SrcOver;
	}

	public void setRenderingHint(java.awt.RenderingHints.Key arg0, Object arg1) {
		hints.put(arg0, arg1);
	}

	/**
	 * Replaces every hint, unlike addRenderingHints, which adds to them.
	 */
	public void setRenderingHints(java.util.Map arg0) {
		hints = new RenderingHints(null);
		hints.putAll(arg0);
	}

	public void setStroke(java.awt.Stroke arg0) {
		if (arg0 != null) {
			stroke = arg0;
		}
	}

	public void setTransform(java.awt.geom.AffineTransform arg0) {
		transform = new AffineTransform(arg0);
	}

	/**
	 * PDF has no XOR painting; drawing goes on in paint mode.
	 */
	public void setXORMode(java.awt.Color arg0) {
		// Switching to paint mode resets the composite to SrcOver, dropping any alpha set before.
		setPaintMode();
	}

	public void shear(double arg0, double arg1) {
		transform.shear(arg0, arg1);
	}

	public void transform(java.awt.geom.AffineTransform arg0) {
		// The given transform is applied in user space, before the current one.
		transform.concatenate(arg0);
	}

	public void translate(double arg0, double arg1) {
		transform.translate(arg0, arg1);
	}

	public void translate(int arg0, int arg1) {
		transform.translate(arg0, arg1);
	}
}
