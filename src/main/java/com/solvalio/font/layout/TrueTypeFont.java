package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.pdf.objects.PdfReference;

/**
 * A simple TrueType font of a document. It differs from other simple fonts in how its codes
 * reach the glyphs: a TrueType font has no base encoding, and a symbolic one is addressed by its
 * codes.
 */
public class TrueTypeFont extends SimpleFont {
	public TrueTypeFont(String name, CharMapper charMapper, PdfReference reference, RenderState widths) {
		super(name, charMapper, reference, widths);
	}
}
