package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.font.layout.program.FontProgram;

import java.awt.Font;

/**
 * A composite (Type 0) font with a CID-keyed descendant. Codes are read through the encoding
 * CMap and turned into CIDs; widths come from the W and DW entries, the vertical metrics from
 * DW2. The glyphs are drawn through a font program or an AWT font found for the font.
 */
public class CidFont extends ExtendedMetrics {
	protected CidFontInfo info;
	protected CidWidths cidWidths;

	/**
	 * A CID font drawn through a font program.
	 * 
	 * @param byOrdering
	 *            true when the program was found for the character collection, so the glyphs
	 *            are selected through the collection's Unicode values
	 */
	public CidFont(FontProgram program, CidFontInfo info, float size, boolean byOrdering) {
		super(info.baseName, mapper(info, byOrdering), null, null);
		init(info, size);
		glyph = new EmbeddedSimpleFont(program, this, charMapper, size, info.descriptor);
	}

	/**
	 * A CID font drawn through an AWT font.
	 * 
	 * @param byOrdering
	 *            true when the AWT font was found for the character collection
	 */
	public CidFont(Font awtFont, CidFontInfo info, float size, boolean byOrdering) {
		super(info.baseName, mapper(info, byOrdering), null, null);
		init(info, size);
		glyph = new AwtFont(this, awtFont, size, charMapper, info.descriptor);
	}

	private static CharMapper mapper(CidFontInfo info, boolean byOrdering) {
		return new CharMapper(info.encodingMap, info.toUnicode, info.collectionCMap, byOrdering);
	}

	private void init(CidFontInfo info, float size) {
		this.info = info;
		this.size = size;
		this.descriptor = info.descriptor;
		cidWidths = info.widths != null ? info.widths : new CidWidths();
		if (descriptor != null)
			flags = descriptor.getFlags();
		horizontalWidth = cidWidths.defaultWidth;
		verticalAdvance = cidWidths.verticalDisplacement;
		verticalOriginY = cidWidths.verticalOriginY;
		setLoaded(true);
	}

	public CidFontInfo getInfo() {
		return info;
	}

	/**
	 * Width of a CID from the W array, or the default width, scaled by the font size.
	 */
	protected double adjustedWidth(char cid, double width) {
		return cidWidths.getWidth(cid) / 1000.0 * getScale();
	}

	public double getDefaultWidth() {
		return cidWidths.defaultWidth / 1000.0 * getScale();
	}
}
