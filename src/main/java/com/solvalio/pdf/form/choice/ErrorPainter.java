package com.solvalio.pdf.form.choice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws an error in place of content that could not be drawn: a red crossed frame and the message.
 */
public class ErrorPainter {

	/**
	 * @param g
	 *            the graphics
	 * @param width
	 *            width of the area
	 * @param height
	 *            height of the area
	 * @param message
	 *            the message, or null
	 */
	public static void drawError(Graphics2D g, double width, double height, String message) {
		Color oldColor = g.getColor();
		java.awt.Stroke oldStroke = g.getStroke();
		Font oldFont = g.getFont();
		try {
			g.setColor(Color.red);
			g.setStroke(new BasicStroke((float) (Math.min(width, height) / 50.0)));
			g.draw(new Rectangle2D.Double(0, 0, width, height));
			g.draw(new Line2D.Double(0, 0, width, height));
			g.draw(new Line2D.Double(0, height, width, 0));
			if (message != null && message.length() > 0) {
				g.setFont(oldFont.deriveFont((float) Math.max(1.0, height / 8.0)));
				FontMetrics fm = g.getFontMetrics();
				double x = Math.max(0, (width - fm.stringWidth(message)) / 2.0);
				double y = (height + fm.getAscent() - fm.getDescent()) / 2.0;
				g.setColor(Color.black);
				g.drawString(message, (float) x, (float) y);
			}
		} finally {
			g.setColor(oldColor);
			g.setStroke(oldStroke);
			g.setFont(oldFont);
		}
	}
}
