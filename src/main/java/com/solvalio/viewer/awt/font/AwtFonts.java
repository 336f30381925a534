package com.solvalio.viewer.awt.font;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The Java2D font the viewer measures its notices with (the face of Helvetica). Its string
 * bounds may be asked without a FontRenderContext; an unscaled, antialiased context with
 * fractional metrics is used then.
 */
public class AwtFonts {
	private static final FontRenderContext DEFAULT_CONTEXT = new FontRenderContext(new AffineTransform(), true, true);

	private static final Font BASE = new Font(Font.SANS_SERIF, Font.PLAIN, 1);

	/**
	 * The font at a size.
	 */
	public static Font getFont(float size) {
		return new MeasuringFont(BASE.deriveFont(size));
	}

	/**
	 * A font whose string bounds take a missing FontRenderContext as the default one.
	 */
	private static class MeasuringFont extends Font {
		private static final long serialVersionUID = 1L;

		MeasuringFont(Font font) {
			super(font);
		}

		public Rectangle2D getStringBounds(String text, FontRenderContext frc) {
			return super.getStringBounds(text, frc != null ? frc : DEFAULT_CONTEXT);
		}
	}
}
