package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.pdf.objects.PdfReference;

/**
 * A simple font (Type1, MMType1 or a standard font): single-byte codes mapped through an
 * encoding, with the widths of its dictionary. Its glyphs are drawn by an AwtFont or an
 * EmbeddedSimpleFont.
 */
public class SimpleFont extends PdfFont {
	private PdfReference reference;
	private boolean symbolic;

	/**
	 * @param name
	 *            the base font name
	 * @param charMapper
	 *            the mapper of the font's encoding
	 * @param reference
	 *            reference of the font dictionary, or null
	 * @param widths
	 *            widths of the dictionary
	 */
	public SimpleFont(String name, CharMapper charMapper, PdfReference reference, RenderState widths) {
		super(name, charMapper, null, widths);
		this.reference = reference;
	}

	/**
	 * Reference of the font dictionary, or null.
	 */
	public PdfReference getReference() {
		return reference;
	}

	/**
	 * Mark the font as symbolic: its codes select the glyphs of its program directly.
	 */
	public void setSymbolic(boolean symbolic) {
		this.symbolic = symbolic;
	}

	public boolean isSymbolic() {
		return symbolic;
	}
}
