/*
 * Replaces com.sun.java.swing.plaf.windows.WindowsBorders, part of the Windows look and feel,
 * which is not in the JDK on other platforms and is not exported where it is; only the
 * DashedBorder the library uses is provided, painted with the Swing basic look and feel helper.
 */
package com.sun.java.swing.plaf.windows;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Borders of the Windows look and feel.
 */
public class WindowsBorders {
	private WindowsBorders() {
	}

	/**
	 * A one pixel dashed (dotted) line border, as drawn around a focused component.
	 */
	public static class DashedBorder extends LineBorder implements UIResource {
		private static final long serialVersionUID = 1L;

		public DashedBorder(Color color) {
			super(color);
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Color oldColor = g.getColor();

			g.setColor(lineColor);
			BasicGraphicsUtils.drawDashedRect(g, x, y, width, height);
			g.setColor(oldColor);
		}
	}
}
