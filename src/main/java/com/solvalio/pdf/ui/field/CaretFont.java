package com.solvalio.pdf.ui.field;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Glyph of an annotation icon (caret, note) at a given size, in page units.
 */
public class CaretFont {
	/**
	 * The note icon.
	 */
	public static final CaretFont DEFAULT = new CaretFont(20, 18);

	private final int width;
	private final int height;

	private CaretFont(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns the caret glyph for a font size: as high as the size and four fifths of it wide.
	 */
	public static CaretFont forSize(int size) {
		return new CaretFont((int) Math.round(size * 0.8), size);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Paints the glyph with its top left corner at the given location.
	 * 
	 * @param scale
	 *            the scale from page units to the device
	 * @param color
	 *            the colour of the glyph
	 * @param selected
	 *            true to paint it selected
	 */
	public void paint(Graphics g, int x, int y, double scale, Color color, boolean selected) {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}
}
