package com.solvalio.pdf.content.operators;

import com.solvalio.font.layout.GlyphRun;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.text.TextSegment;

/**
 * An operator that shows text. It can lay out its text as a GlyphRun for drawing and hit testing, and
 * as a TextSegment for text extraction.
 */
public interface RenderableOperator extends ResourceOperator {
	/**
	 * Get the GlyphRun representing the text of this operator.
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return the GlyphRun
	 */
	public GlyphRun getGlyphs(GraphicsState graphicsState);

	/**
	 * Layout the text shown by this operator.
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return a TextSegment
	 */
	public TextSegment layout(GraphicsState graphicsState);

	/**
	 * Get the GlyphRun representing the text of this operator: the same as getGlyphs().
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return the GlyphRun
	 */
	public default GlyphRun getGlyphRun(GraphicsState graphicsState) {
		return getGlyphs(graphicsState);
	}

	/**
	 * Create the TextSegment of the text of this operator: the same as layout().
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return the TextSegment
	 */
	public default TextSegment createSegment(GraphicsState graphicsState) {
		return layout(graphicsState);
	}
}
