package com.solvalio.pdf.content.operators;

import com.solvalio.font.layout.Font2;
import com.solvalio.font.layout.GlyphRun;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.text.TextSegment;
import com.solvalio.viewer.page.OptionalContent;
import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract operator for showing text.
 */
public abstract class TextShowOperator implements RenderableOperator {
	/**
	 * Both the scaled stroke and the glyph run are cached. clearStroke() and clearGlyphs() must be
	 * called when the state they were built from changes.
	 */
	protected BasicStroke stroke;
	protected GlyphRun glyphs;
	protected OptionalContent optionalContent;

	/**
	 * Constructor
	 * 
	 * @param optionalContent
	 *            the optional content under which this operator should only
	 *            render when visible
	 */
	public TextShowOperator(OptionalContent optionalContent) {
		this.optionalContent = optionalContent;
	}

	/**
	 * Apply this operator
	 */
	public void apply(RenderContext renderContext) {
		// Hidden optional content skips rendering completely, so the widths in the graphics state
		// are not updated for it.
		if (optionalContent != null && !optionalContent.isVisible())
			return;

		render(renderContext);
	}

	/**
	 * Do the rendering for this operator.
	 * 
	 * @param renderContext
	 *            the RenderContext
	 */
	public void render(RenderContext renderContext) {
		GraphicsState graphicsState = renderContext.getContentStream().graphicsState;
		AffineTransform textMatrix = graphicsState.getTextSpaceMatrix();

		// The transform applied here is undone by restoreGraphicsState() below, and the two calls
		// must stay paired.
		renderContext.applyTransform(textMatrix);

		GlyphRun glyphs = getGlyphs(graphicsState);
		glyphs.render(renderContext, currentStroke(renderContext), textMatrix);

		// The advances are stored after drawing so that later positioning can use the widths of
		// this run.
		graphicsState.setWidths(glyphs.getAdvances());
		renderContext.restoreGraphicsState();
	}

	/**
	 * Get the correct stroke for this operation.
	 * 
	 * @param renderContext
	 *            the RenderContext
	 * @return the stroke
	 */
	protected BasicStroke currentStroke(RenderContext renderContext) {
		// Returns null when the graphics state has no stroke.
		if (!renderContext.getContentStream().graphicsState.hasStroke())
			return null;

		// Computed once from the CTM and stroke current at first use. clearStroke() forces a new
		// calculation.
		if (stroke == null) {
			stroke = scaleStroke(renderContext.getContentStream().graphicsState.getCtm(), (BasicStroke) renderContext.graphics.getStroke(),
					renderContext.getContentStream().graphicsState.font);
		}
		return stroke;
	}

	/**
	 * Scale a stroke.
	 * 
	 * @param matrix
	 *            the matrix to scale it by.
	 * @param stroke
	 *            the stroke
	 * @param font
	 *            the font
	 * @return the scaled stroke
	 */
	public static BasicStroke scaleStroke(AffineTransform matrix, BasicStroke stroke, Font2 font) {
		// scale = 2 / (|sx| + |sy|), the inverse of the mean absolute scale. For example, sx = sy
		// = 2 gives 0.5, so a width of 1 becomes 0.5. A zero sum falls back to 1 to avoid dividing
		// by zero.
		float scale = (float) (Math.abs(matrix.getScaleX()) + Math.abs(matrix.getScaleY())) > 0
				? 2f / (float) (Math.abs(matrix.getScaleX()) + Math.abs(matrix.getScaleY()))
				: 1;

		return new BasicStroke(stroke.getLineWidth() * scale, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(),
				stroke.getDashArray(), stroke.getDashPhase());
	}

	/**
	 * Layout the text shown by this operator.
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return a TextSegment
	 */
	public abstract TextSegment layout(GraphicsState graphicsState);

	/**
	 * Apply the correct widths to the graphics state
	 * 
	 * @param gstate
	 *            the GraphicsState
	 */
	public void applyStroke(GraphicsState gstate) {
		// Despite the name, this stores glyph widths in the state; it does not set a stroke.
		gstate.setWidths(getWidths(gstate));
	}

	/**
	 * Get the array of glyph widths for this operator.
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return the array of widths
	 */
	public double[] getWidths(GraphicsState graphicsState) {
		// This may build and cache the glyph run as a side effect.
		GlyphRun glyphs = getGlyphs(graphicsState);

		return glyphs.getAdvances();
	}

	/**
	 * The cached stroke is no longer valid, release it.
	 */
	public void clearStroke() {
		stroke = null;
	}

	/**
	 * The GlyphRun is no longer valid, release it.
	 */
	public void clearGlyphs() {
		glyphs = null;
	}

	/**
	 * Get the GlyphRun representing this string of text.
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return the GlyphRun
	 */
	public GlyphRun getGlyphs(GraphicsState graphicsState) {
		// Built once for the graphics state passed on the first call and reused after that, even
		// if a different state is passed later.
		if (glyphs == null)
			glyphs = createGlyphs(graphicsState);
		return glyphs;
	}

	/**
	 * Create the GlyphRun representing this operator.
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return the new GlyphRun
	 */
	protected abstract GlyphRun createGlyphs(GraphicsState graphicsState);

	/**
	 * Get the array of ShowTextArrayOperators representing each of the text
	 * segments.
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return the List of ShowTextArrayOperators
	 */
	public List getSegments(GraphicsState graphicsState) {
		List segments = new ArrayList();
		collectSegments(segments, graphicsState);

		return segments;
	}

	/**
	 * Collect the list of ShowTextArrayOperators representing each of the text
	 * segments.
	 * 
	 * @param segments
	 *            the List of ShowTextArrayOperators to append to
	 * @param graphicsState
	 *            the current GraphicsState
	 */
	protected void collectSegments(List segments, GraphicsState graphicsState) {
		// Produces a single TJ operator whose only operand is a number.
		OperandArray operands = new OperandArray();
		double widths[] = getWidths(graphicsState);
		// Only the first width is used. It is divided by the horizontal scale and converted to
		// thousandths. For example, an advance of 1024 at 2048 unitsPerEm with scale 1 gives -500.
		// The value is negative because a positive TJ number moves left.
		widths[0] /= graphicsState.textScale;
		operands.addOperand(new PdfNumber((-widths[0] * 1000d) / graphicsState.font.getUnitsPerEm()));
		segments.add(new ShowTextArrayOperator(operands, null));
	}

	/**
	 * Write this operator to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public abstract void write(ContentWriter contentWriter);

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public abstract PdfOperator copy();

	/**
	 * Get the name of this operator
	 * 
	 * @return the operator name
	 */
	public abstract String getOperator();

	/**
	 * Check whether this operator's string matches a given font
	 * 
	 * @param newFont
	 *            the font
	 * @return true if the string can be encoded by the font, false otherwise
	 */
	public abstract boolean matchesFont(Font2 newFont);
}
