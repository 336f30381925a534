package com.solvalio.pdf;

import java.awt.Font;
import java.awt.RenderingHints;
import java.util.Hashtable;
import java.util.Map;

/**
 * Global rendering settings: the Java2D rendering hints pages are drawn with, whether comments are
 * drawn, whether images are smoothed when reduced, and fonts to use instead of fonts that cannot be
 * loaded.
 */
public class PDFRenderHints {
	private static boolean renderComments = true;
	private static boolean imageSmoothReduction = false;
	private static final Hashtable substituteFonts = new Hashtable();

	/**
	 * Get the rendering hints pages are drawn with: antialiased shapes and text, quality rendering,
	 * pure strokes, fractional font metrics and bilinear image interpolation.
	 * 
	 * @return a new map of the hints
	 */
	public static Map getRenderingHints() {
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		return hints;
	}

	/**
	 * Check whether comments (annotations other than form widgets) are drawn
	 * 
	 * @return true if drawn
	 */
	public static boolean isRenderComments() {
		return renderComments;
	}

	/**
	 * Set whether comments (annotations other than form widgets) are drawn
	 * 
	 * @param render
	 *            true to draw them
	 */
	public static void setRenderComments(boolean render) {
		renderComments = render;
	}

	/**
	 * Check whether images are smoothed when they are drawn reduced
	 * 
	 * @return true if smoothed
	 */
	public static boolean getImageSmoothReduction() {
		return imageSmoothReduction;
	}

	/**
	 * Set whether images are smoothed when they are drawn reduced
	 * 
	 * @param smooth
	 *            true to smooth them
	 */
	public static void setImageSmoothReduction(boolean smooth) {
		imageSmoothReduction = smooth;
	}

	/**
	 * Get the font to use instead of a font that cannot be loaded
	 * 
	 * @param baseName
	 *            the base name of the font
	 * @return the substitute, or null if none is set for that name
	 */
	public static Font getSubstituteFont(String baseName) {
		if (baseName == null)
			return null;
		return (Font) substituteFonts.get(baseName);
	}

	/**
	 * Set the font to use instead of a font that cannot be loaded
	 * 
	 * @param baseName
	 *            the base name of the font
	 * @param font
	 *            the substitute, or null to remove it
	 */
	public static void setSubstituteFont(String baseName, Font font) {
		if (font == null)
			substituteFonts.remove(baseName);
		else
			substituteFonts.put(baseName, font);
	}
}
