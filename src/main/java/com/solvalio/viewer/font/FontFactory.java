package com.solvalio.viewer.font;

import com.solvalio.font.layout.Font2;
import com.solvalio.font.layout.StandardFonts;
import com.solvalio.font.layout.encoding.Encoding;
import com.solvalio.font.layout.metrics.StandardMetrics;

/**
 * Creates the fonts the viewer draws its own text with.
 */
public class FontFactory {
	/**
	 * Same as StandardFonts.createStandardFont.
	 */
	public static Font2 create(String name, float size, Encoding encoding, StandardMetrics metrics) {
		return StandardFonts.createStandardFont(name, size, encoding, metrics);
	}
}
