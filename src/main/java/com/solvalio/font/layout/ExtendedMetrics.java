package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.pdf.objects.PdfResources;

/**
 * A font with the metrics of vertical writing, in thousandths of the font size: the horizontal
 * width a vertical glyph is centred on, the vertical advance (negative, downwards) and the y of
 * the vertical origin.
 */
public abstract class ExtendedMetrics extends PdfFont {
	public double horizontalWidth = 1000;
	public double verticalAdvance = -1000;
	public double verticalOriginY = 880;

	public ExtendedMetrics(String name, CharMapper charMapper, PdfResources resources, RenderState state) {
		super(name, charMapper, resources, state);
	}
}
