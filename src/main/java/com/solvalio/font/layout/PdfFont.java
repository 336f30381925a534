package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.PdfResources;
import com.solvalio.pdf.text.TextSegment;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * Base of the fonts loaded from font dictionaries. It keeps the name, the CharMapper and the
 * widths of the dictionary, and draws and measures through a Glyph (an AwtFont or an
 * EmbeddedSimpleFont) set after creation. Type3Font draws its own glyph procedures instead.
 */
public abstract class PdfFont extends Font2 implements Cloneable {
	/**
	 * Ascent and descent, per unit of font size, of a font that has no glyphs and no descriptor.
	 */
	private static final double DEFAULT_ASCENT = 0.8;
	private static final double DEFAULT_DESCENT = 0.2;

	protected CharMapper charMapper;
	/**
	 * Flags of the font descriptor.
	 */
	protected int flags;
	protected int offsetX;
	protected int offsetY;
	protected double[] offsets;
	/**
	 * Widths from the dictionary: per unit of font size for most fonts, in glyph units for Type 3.
	 */
	protected double[] widths;
	protected int firstChar;
	protected int lastChar;
	/**
	 * Missing width of the descriptor in thousandths of the font size, 0 when not set.
	 */
	protected int missingWidth;
	/**
	 * The glyphs that draw the font, or null.
	 */
	protected Glyph glyph;
	/**
	 * Descriptor of the font, or null.
	 */
	protected FontDescriptor descriptor;
	/**
	 * Size used while no glyphs are set.
	 */
	protected float size = 1;

	private String name;
	private PdfResources resources;
	private boolean loaded;

	public PdfFont(String name, CharMapper charMapper, PdfResources resources, RenderState state) {
		this.name = name;
		this.charMapper = charMapper;
		this.resources = resources;
		if (state != null) {
			widths = state.widths;
			firstChar = state.firstChar;
			lastChar = state.lastChar;
			missingWidth = state.missingWidth;
			flags = state.flags;
			offsetX = state.offsetX;
			offsetY = state.offsetY;
			offsets = state.offsets;
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Resources of the font (the Resources of a Type 3 font), or null.
	 */
	public PdfResources getResources() {
		return resources;
	}

	public CharMapper getCharMapper() {
		return charMapper;
	}

	public float getScale() {
		return glyph != null ? glyph.getFontSize() : size;
	}

	public void setAwtFont(AwtFont font) {
		glyph = font;
	}

	public void setEmbeddedFont(EmbeddedSimpleFont font) {
		glyph = font;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setOffsets(int offsetX, int offsetY, double[] offsets) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		if (offsets != null)
			this.offsets = offsets.clone();
	}

	/**
	 * The same font at another size: a copy with its own CharMapper and glyphs derived for the
	 * size.
	 */
	public Font2 derive(float size) {
		try {
			PdfFont copy = (PdfFont) clone();
			copy.charMapper = charMapper != null ? charMapper.copy() : null;
			copy.size = size;
			if (glyph != null)
				copy.glyph = glyph.deriveFont(copy, copy.charMapper, size);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public double getTop() {
		if (glyph != null)
			return glyph.getAscent();
		if (descriptor != null && descriptor.getAscent() != 0)
			return descriptor.getAscent() / 1000.0 * getScale();
		return DEFAULT_ASCENT * getScale();
	}

	public double getBottom() {
		if (glyph != null)
			return glyph.getDescent();
		if (descriptor != null && descriptor.getDescent() != 0)
			return Math.abs(descriptor.getDescent()) / 1000.0 * getScale();
		return DEFAULT_DESCENT * getScale();
	}

	public double getLineHeight() {
		if (glyph != null)
			return glyph.getLineHeight();
		return getBoxHeight();
	}

	public double charWidth(char c) {
		if (glyph != null)
			return glyph.getCharWidth(c);
		return adjustedWidth(c, getDefaultWidth());
	}

	/**
	 * The width of the Widths entry for the code, scaled by the font size; the missing width for
	 * codes outside the array; otherwise the width given.
	 */
	protected double adjustedWidth(char c, double width) {
		int index = c - firstChar;
		if (widths != null && index >= 0 && index < widths.length)
			return widths[index] * getScale();
		if (widths != null && missingWidth > 0)
			return missingWidth / 1000.0 * getScale();
		return width;
	}

	public double getDefaultWidth() {
		if (missingWidth > 0)
			return missingWidth / 1000.0 * getScale();
		if (widths != null) {
			double sum = 0;
			int count = 0;
			for (int i = 0; i < widths.length; i++) {
				if (widths[i] > 0) {
					sum += widths[i];
					count++;
				}
			}
			if (count > 0)
				return sum / count * getScale();
		}
		return 0.5 * getScale();
	}

	public double textWidth(char[] text, GraphicsState state) {
		if (glyph != null)
			return glyph.textWidth(text, state);
		double w = 0;
		for (int i = 0; i < text.length; i++) {
			w += charWidth(text[i]) + state.charSpacing;
			if (text[i] == ' ')
				w += state.wordSpacing;
		}
		return w * state.textScale;
	}

	public TextSegment layoutText(char[] text, GraphicsState state) {
		if (glyph != null)
			return glyph.layoutText(text, state);
		double size = getScale();
		Vector positions = new Vector();
		double w = 0;
		for (int i = 0; i < text.length; i++) {
			positions.add(Double.valueOf(w / size));
			w += charWidth(text[i]) + state.charSpacing;
			if (text[i] == ' ')
				w += state.wordSpacing;
		}
		String decoded = charMapper != null ? charMapper.decode(text, false) : new String(text);
		return new TextSegment(decoded, w / size, positions, getTop() / size, getBottom() / size, charWidth(' ') / size);
	}

	public GlyphRun createLayout(GraphicsState state) {
		return glyph.createLayout(state);
	}

	public double drawText(char[] text, RenderContext rc, Stroke stroke, AffineTransform textMatrix) {
		return glyph.drawText(text, rc, stroke, textMatrix);
	}

	public int getWritingMode() {
		return charMapper != null ? charMapper.getMode() : 0;
	}

	public byte[] encode(String text, boolean strict) {
		return charMapper.encodeText(text, strict);
	}

	public boolean canEncode(String text) {
		byte[] codes = encode(text, true);
		if (codes == null)
			return false;
		return glyph == null || glyph.canDisplay(text);
	}
}
