package com.solvalio.pdf.content;

import com.solvalio.font.layout.Font2;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.viewer.color.ColorSpace;

import java.awt.geom.AffineTransform;

/**
 * The graphics state of a content stream: the transformation matrix, the colors, and the text state
 * (font, spacing, scaling, leading, rise, render mode, text matrices). It is saved and restored as a
 * whole through copy().
 */
public class GraphicsState {
	/**
	 * The current font (Tf)
	 */
	public Font2 font;

	/**
	 * The current font size (Tf)
	 */
	public double fontSize = 1;

	/**
	 * Character spacing (Tc), in unscaled text space units
	 */
	public double charSpacing = 0;

	/**
	 * Word spacing (Tw), in unscaled text space units
	 */
	public double wordSpacing = 0;

	/**
	 * Horizontal text scaling (Tz) as a fraction, 1 meaning 100%
	 */
	public double textScale = 1;

	/**
	 * Text leading (TL), in unscaled text space units
	 */
	public double leading = 0;

	/**
	 * Text rise (Ts), in unscaled text space units
	 */
	public double rise = 0;

	/**
	 * Text render mode (Tr), 0 to 7: 0 fill, 1 stroke, 2 fill and stroke, 3 invisible, 4 to 7 the same
	 * and add to the clip
	 */
	public int renderMode = 0;

	/**
	 * True when filled text is to be drawn by filling the glyph outlines as shapes rather than
	 * drawing the glyphs
	 */
	public boolean outlineFill = false;

	/**
	 * The fill color or pattern
	 */
	public Paint2 fillPaint;

	/**
	 * The stroke color or pattern
	 */
	public Paint2 strokePaint;

	/**
	 * The color space of the fill color
	 */
	public ColorSpace fillColorSpace;

	/**
	 * The color space of the stroke color
	 */
	public ColorSpace strokeColorSpace;

	/**
	 * The blend mode (BM)
	 */
	public String blendMode = "Normal"; //$NON-NLS-1$

	/**
	 * The constant alpha of filling (ca), 0 to 1
	 */
	public float fillAlpha = 1;

	/**
	 * The constant alpha of stroking (CA), 0 to 1
	 */
	public float strokeAlpha = 1;

	/**
	 * The soft mask (SMask) in effect, or null
	 */
	public Object softMask;

	/**
	 * The rendering intent (ri, RI)
	 */
	public String renderingIntent = "RelativeColorimetric"; //$NON-NLS-1$

	/**
	 * The flatness tolerance (i, FL)
	 */
	public double flatness = 1;

	/**
	 * The operator state recorded when this state was captured for a text run, or null
	 */
	public OperatorState snapshot;

	private AffineTransform ctm = new AffineTransform();
	private AffineTransform textMatrix = new AffineTransform();
	private AffineTransform textLineMatrix = new AffineTransform();
	private double[] offset = new double[2];
	private double[] widths;

	/**
	 * Constructor: the initial state of a page
	 */
	public GraphicsState() {
	}

	/**
	 * Create a copy of this state. The matrices and the text offset are copied; fonts, paints, color
	 * spaces, the widths and the snapshot are shared, since they are replaced rather than changed.
	 * 
	 * @return the copy
	 */
	public GraphicsState copy() {
		GraphicsState copy = new GraphicsState();
		copyTo(copy);
		return copy;
	}

	/**
	 * Copy this state into another one (used by copy(), and by subclasses that copy themselves)
	 * 
	 * @param copy
	 *            the state to fill
	 */
	protected void copyTo(GraphicsState copy) {
		copy.font = font;
		copy.fontSize = fontSize;
		copy.charSpacing = charSpacing;
		copy.wordSpacing = wordSpacing;
		copy.textScale = textScale;
		copy.leading = leading;
		copy.rise = rise;
		copy.renderMode = renderMode;
		copy.outlineFill = outlineFill;
		copy.fillPaint = fillPaint;
		copy.strokePaint = strokePaint;
		copy.fillColorSpace = fillColorSpace;
		copy.strokeColorSpace = strokeColorSpace;
		copy.blendMode = blendMode;
		copy.fillAlpha = fillAlpha;
		copy.strokeAlpha = strokeAlpha;
		copy.softMask = softMask;
		copy.renderingIntent = renderingIntent;
		copy.flatness = flatness;
		copy.snapshot = snapshot;
		copy.ctm = new AffineTransform(ctm);
		copy.textMatrix = new AffineTransform(textMatrix);
		copy.textLineMatrix = new AffineTransform(textLineMatrix);
		copy.offset = offset.clone();
		copy.widths = widths;
	}

	/**
	 * Take over the text position of another state: the text matrices, the offset and the widths. The
	 * text position is not part of what a save and restore covers, so text shown between them keeps
	 * its advance.
	 * 
	 * @param from
	 *            the state whose text position is taken
	 */
	void takeTextPosition(GraphicsState from) {
		textMatrix = from.textMatrix;
		textLineMatrix = from.textLineMatrix;
		offset = from.offset;
		widths = from.widths;
	}

	/**
	 * Get the current transformation matrix
	 * 
	 * @return the CTM (the instance held by this state)
	 */
	public AffineTransform getCtm() {
		return ctm;
	}

	/**
	 * Concatenate a matrix to the current transformation matrix (cm)
	 * 
	 * @param matrix
	 *            the matrix
	 */
	public void concatenate(AffineTransform matrix) {
		ctm.concatenate(matrix);
	}

	/**
	 * Get the text matrix. The instance held by this state is returned, so showing text can advance
	 * it in place.
	 * 
	 * @return the text matrix
	 */
	public AffineTransform getTextMatrix() {
		return textMatrix;
	}

	/**
	 * Set the text matrix and the text line matrix, and clear the text offset (BT, Tm, Td, T*)
	 * 
	 * @param matrix
	 *            the new text matrix; it is kept, not copied, as the text matrix
	 */
	public void setTextMatrix(AffineTransform matrix) {
		textMatrix = matrix;
		textLineMatrix = new AffineTransform(matrix);
		offset = new double[2];
	}

	/**
	 * Get a copy of the text line matrix: the text matrix at the start of the current line
	 * 
	 * @return the copy
	 */
	public AffineTransform getTextLineMatrix() {
		return new AffineTransform(textLineMatrix);
	}

	/**
	 * Get the offset of the text position from the origin of the text matrix, in unscaled text space
	 * units. A copy is returned.
	 * 
	 * @return x and y of the offset
	 */
	public double[] getOffset() {
		return offset.clone();
	}

	/**
	 * Move the text offset (for text shown without advancing the text matrix)
	 * 
	 * @param dx
	 *            the horizontal move
	 * @param dy
	 *            the vertical move
	 */
	public void moveOffset(double dx, double dy) {
		offset[0] += dx;
		offset[1] += dy;
	}

	/**
	 * The text matrix with the text rise and the horizontal scaling applied: the space glyph runs
	 * are drawn in. A new matrix is returned.
	 * 
	 * @return the matrix
	 */
	public AffineTransform getTextSpaceMatrix() {
		AffineTransform m = new AffineTransform(textMatrix);
		m.translate(0, rise);
		m.scale(textScale, 1);
		return m;
	}

	/**
	 * Store the glyph advances of the text shown last and move the text matrix past that text
	 * (the horizontal advance is scaled by the horizontal scaling)
	 * 
	 * @param widths
	 *            the advances, x and y in unscaled text space units
	 */
	public void setWidths(double[] widths) {
		this.widths = widths;
		if (widths != null && widths.length > 1)
			textMatrix.translate(widths[0] * textScale, widths[1]);
	}

	/**
	 * Get the glyph advances of the text shown last
	 * 
	 * @return the advances, or null if no text was shown
	 */
	public double[] getWidths() {
		return widths;
	}

	/**
	 * Check if the text render mode fills the glyphs as glyphs (modes 0, 2, 4, 6, unless outlines
	 * are filled instead)
	 * 
	 * @return true if filled
	 */
	public boolean isFill() {
		return fillsText() && !outlineFill;
	}

	/**
	 * Check if the text render mode fills the glyph outlines as shapes
	 * 
	 * @return true if the outlines are filled
	 */
	public boolean isOutlineFill() {
		return fillsText() && outlineFill;
	}

	private boolean fillsText() {
		return renderMode == 0 || renderMode == 2 || renderMode == 4 || renderMode == 6;
	}

	/**
	 * Check if the text render mode strokes the glyphs (modes 1, 2, 5, 6)
	 * 
	 * @return true if stroked
	 */
	public boolean isStroke() {
		return renderMode == 1 || renderMode == 2 || renderMode == 5 || renderMode == 6;
	}

	/**
	 * Check if the text render mode strokes the glyphs: the same as isStroke()
	 * 
	 * @return true if stroked
	 */
	public boolean hasStroke() {
		return isStroke();
	}

	/**
	 * Check if the text render mode adds the glyphs to the clip (modes 4 to 7)
	 * 
	 * @return true if clipping
	 */
	public boolean isClip() {
		return renderMode >= 4 && renderMode <= 7;
	}
}
