package com.solvalio.pdf;

import java.awt.Graphics2D;

/**
 * A watermark that callers can have drawn over every page when it is displayed, printed or
 * rendered to an image.
 */
public interface IWatermark {
	/**
	 * Draws the watermark. The graphics is set up so that the page spans (0, 0) to (width,
	 * height), top-down.
	 * 
	 * @param g
	 *            the graphics to draw on.
	 * @param mode
	 *            what the page is drawn for: 0 rendering to an image, 1 printing, 2 display.
	 * @param pageIndex
	 *            the 0-based index of the page.
	 * @param width
	 *            the width of the page.
	 * @param height
	 *            the height of the page.
	 */
	public void drawWatermark(Graphics2D g, int mode, int pageIndex, int width, int height);
}
