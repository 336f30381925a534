package com.solvalio.pdf.ui.field;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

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
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.translate(x, y);
			g2.scale(scale > 0 ? scale : 1, scale > 0 ? scale : 1);
			g2.setColor(color != null ? color : Color.black);
			if (this == DEFAULT) {
				// a sheet with three lines of text
				g2.drawRect(1, 1, width - 3, height - 3);
				for (int i = 1; i <= 3; i++) {
					int ly = 1 + i * (height - 2) / 4;
					g2.drawLine(4, ly, width - 5, ly);
				}
			} else {
				// a caret: a filled wedge pointing up
				GeneralPath p = new GeneralPath();
				p.moveTo(0, height);
				p.lineTo(width / 2f, 0);
				p.lineTo(width, height);
				p.lineTo(width / 2f, height * 2f / 3f);
				p.closePath();
				g2.fill(p);
			}
			if (selected) {
				g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 2f, 2f }, 0f));
				g2.drawRect(0, 0, width - 1, height - 1);
			}
		} finally {
			g2.dispose();
		}
	}
}
