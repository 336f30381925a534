package com.solvalio.pdf.content;

import java.awt.Paint;

/**
 * A color or pattern set as the stroke or fill of a content stream, with the Java2D paint it is
 * drawn with.
 */
public abstract class Paint2 {
	/**
	 * Get the Java2D paint to draw with
	 * 
	 * @return the Paint
	 */
	public abstract Paint getPaint();

	/**
	 * Get the Java2D paint to draw with in a context; patterns, whose space is that of the page or
	 * form being drawn, override this
	 * 
	 * @param renderContext
	 *            the context drawn into
	 * @return the Paint
	 */
	public Paint getPaint(RenderContext renderContext) {
		return getPaint();
	}
}
