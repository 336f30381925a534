package com.solvalio.core.font.truetype;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * The metrics of a TrueType font file, in font units, as needed to describe the font in a PDF
 * document. The file is parsed by fontbox.
 */
public class TrueTypeFont {
	private double unitsPerEm;
	private double ascent;
	private double descent;
	private Rectangle bounds;

	/**
	 * Read the metrics of a TrueType font file.
	 * 
	 * @throws IOException
	 *             if the data is not a TrueType font
	 */
	public TrueTypeFont(ByteBuffer data) throws IOException {
		org.apache.fontbox.ttf.TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBuffer(data));
		try {
			HeaderTable head = ttf.getHeader();
			HorizontalHeaderTable hhea = ttf.getHorizontalHeader();
			if (head == null || hhea == null)
				throw new IOException("TrueType font without head or hhea table");
			unitsPerEm = head.getUnitsPerEm();
			ascent = hhea.getAscender();
			descent = hhea.getDescender();
			bounds = new Rectangle(head.getXMin(), head.getYMin(), head.getXMax() - head.getXMin(), head.getYMax() - head.getYMin());
		} finally {
			ttf.close();
		}
	}

	public double getUnitsPerEm() {
		return unitsPerEm;
	}

	/**
	 * Ascender of the horizontal header.
	 */
	public double getAscent() {
		return ascent;
	}

	/**
	 * Descender of the horizontal header, negative below the baseline.
	 */
	public double getDescent() {
		return descent;
	}

	/**
	 * Bounding box of all glyphs.
	 */
	public Rectangle getBounds() {
		return bounds;
	}
}
