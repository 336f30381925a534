/*
 * Loads PDF font dictionaries built in memory through FontLoader and shows text with the TJ
 * operator onto a 300 by 120 image, then checks the final text matrix and the bounds of the dark
 * pixels. Each test first calls page, which repaints the image white, flips it to y-up page space
 * and builds the RenderContext that tj draws into. The graphics state page returns is where a test
 * sets the text state before showing text.
 */
package com.solvalio.font.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.ShowTextArrayOperator;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.junit.Test;

/**
 * Fonts built from dictionaries in memory, their text shown by TJ on an image: glyph selection,
 * widths, the text state and the render modes.
 */
public class GlyphDrawingTest {
	/**
	 * Image height; page and ink both use it to turn image rows into page y.
	 */
	private static final int H = 120;
	private BufferedImage image = new BufferedImage(300, H, BufferedImage.TYPE_INT_RGB);
	private RenderContext rc;

	/**
	 * Takes alternating keys and values: a String value becomes a name, and any other value must
	 * already be a PdfObject or the cast fails.
	 */
	private static PdfDictionary dict(Object... kv) {
		PdfDictionary d = new PdfDictionary();
		for (int i = 0; i < kv.length; i += 2)
			d.put((String) kv[i], kv[i + 1] instanceof String ? new PdfName((String) kv[i + 1]) : (PdfObject) kv[i + 1]);
		return d;
	}

	private static OperandArray array(Object... items) {
		OperandArray a = new OperandArray();
		for (Object o : items)
			a.add(o instanceof PdfObject ? (PdfObject) o : new PdfNumber(((Number) o).doubleValue()));
		return a;
	}

	private static Font2 load(PdfDictionary font, float size) throws Exception {
		return new FontLoader(new DocumentContext()).getFont(font, size, null);
	}

	/**
	 * A white y-up page with the font set and the text matrix at (20, 30).
	 */
	private GraphicsState page(Font2 font) {
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), H);
		// Maps page y to image row H - y, putting the origin at the bottom left as in PDF.
		g.transform(new AffineTransform(1, 0, 0, -1, 0, H));
		rc = new RenderContext(g);
		rc.reset();
		GraphicsState gs = rc.getState().graphicsState;
		gs.font = font;
		// The matrix starts at x 20, so every expected translation below is 20 plus the total
		// advance.
		gs.setTextMatrix(AffineTransform.getTranslateInstance(20, 30));
		return gs;
	}

	/**
	 * Show a TJ array of strings (String, one byte per char) and numbers.
	 */
	private void tj(Object... items) {
		OperandArray ops = new OperandArray();
		// Each char becomes one byte through ISO-8859-1, so "\0\1" is the bytes 0 and 1; every
		// other item must be a Number and becomes a TJ adjustment.
		for (Object o : items)
			ops.addOperand(o instanceof String ? new PdfString(((String) o).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
					PdfString.LITERAL) : new PdfNumber(((Number) o).doubleValue()));
		new ShowTextArrayOperator(ops, null).apply(rc);
	}

	/**
	 * Bounds of the dark pixels in page space (y up), or null.
	 */
	private Rectangle ink() {
		Rectangle r = null;
		// A pixel is ink when its blue byte is under 128; row y is stored as page y H - 1 - y,
		// undoing the flip in page.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFF) < 128) {
					if (r == null)
						r = new Rectangle(x, H - 1 - y, 1, 1);
					else
						r.add(new Rectangle(x, H - 1 - y, 1, 1));
				}
		return r;
	}

	@Test
	public void standardFontAdvancesByAfmWidthsAndTextState() throws Exception {
		Font2 helvetica = load(dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Helvetica"), 40);
		GraphicsState gs = page(helvetica);
		gs.charSpacing = 1;
		gs.wordSpacing = 2;
		gs.textScale = 0.5;
		gs.rise = 10;
		tj("A ", -500, "B");
		// A 667, space 278, B 667 thousandths at 40, Tc 1 each, Tw 2 on the space, 500 of TJ, Tz 50%
		double advance = (26.68 + 1 + 11.12 + 1 + 2 + 20 + 26.68 + 1) * 0.5;
		// 89.48 times 0.5 is 44.74, so the matrix ends at x 64.74.
		assertEquals(20 + advance, gs.getTextMatrix().getTranslateX(), 1e-6);
		Rectangle ink = ink();
		assertTrue(ink.x >= 20 && ink.x < 23 && ink.getMaxX() <= 20 + advance + 1 && ink.getMaxX() > 20 + advance - 8);
		// Ts 10 lifts the baseline from 30 to 40 and is not scaled by Tz, so the bottom of the A
		// lies near 40.
		assertTrue("raised by Ts", ink.y >= 39 && ink.y <= 41);
	}

	@Test
	public void compositeFontSelectsGlyphsThroughCidToGidMapWithWidthsOfW() throws Exception {
		byte[] ttf;
		try (InputStream in = getClass().getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
			ttf = in.readAllBytes();
		}
		int gid = new TTFParser().parse(new RandomAccessReadBuffer(ttf)).getUnicodeCmapLookup().getGlyphId('H');
		PdfStream file = new PdfStream();
		file.setData(ttf);
		PdfStream map = new PdfStream();
		// Two big-endian bytes per CID: CID 0 maps to glyph 0 and CID 1 to the H glyph found
		// above.
		map.setData(new byte[] { 0, 0, (byte) (gid >> 8), (byte) gid });
		PdfDictionary descriptor = dict("Type", "FontDescriptor", "FontName", "LiberationSans", "Flags", new PdfNumber(32), "Ascent",
				new PdfNumber(900), "Descent", new PdfNumber(-200), "FontFile2", file);
		PdfDictionary cidFont = dict("Type", "Font", "Subtype", "CIDFontType2", "BaseFont", "LiberationSans", "CIDSystemInfo",
				dict("Registry", new PdfString("Adobe"), "Ordering", new PdfString("Identity"), "Supplement", new PdfNumber(0)),
				"FontDescriptor", descriptor, "W", array(1, array(1500)), "CIDToGIDMap", map);
		Font2 font = load(dict("Type", "Font", "Subtype", "Type0", "BaseFont", "LiberationSans", "Encoding", "Identity-H",
				"DescendantFonts", array(cidFont)), 20);
		GraphicsState gs = page(font);
		// Identity-H reads two bytes per code, so this is CID 1 twice; W gives it 1500, so each
		// advances 1500 / 1000 * 20 = 30.
		tj("\0\1\0\1");
		assertEquals(20 + 60, gs.getTextMatrix().getTranslateX(), 1e-6);
		Rectangle ink = ink();
		assertNotNull("H drawn", ink);
		assertTrue(ink.x < 23 && ink.getMaxX() > 60 && ink.getMaxX() < 68 && ink.height > 12);
		// The second H starts at 50; white columns 38 to 47 show that neither glyph is stretched
		// to its 30 unit advance.
		for (int x = 38; x < 48; x++)
			for (int y = 0; y < H; y++)
				assertTrue("gap between the glyphs", (image.getRGB(x, y) & 0xFF) >= 128);
	}

	@Test
	public void standInGlyphsAreScaledToTheWidthsOfTheDictionary() throws Exception {
		Font2 courier = load(dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Courier", "FirstChar", new PdfNumber(65),
				"LastChar", new PdfNumber(65), "Widths", array(1500)), 40);
		GraphicsState gs = page(courier);
		tj("A");
		// Widths gives code 65 a width of 1500, and 1500 / 1000 * 40 = 60, whatever the glyph's
		// own width is.
		assertEquals(20 + 60, gs.getTextMatrix().getTranslateX(), 1e-6);
		assertTrue("A stretched over most of 60", ink().width > 45);
	}

	@Test
	public void invisibleTextDrawsNothingAndClipTextClipsAtTheEndOfText() throws Exception {
		Font2 helvetica = load(dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Helvetica-Bold"), 60);
		GraphicsState gs = page(helvetica);
		gs.renderMode = 3;
		tj("I");
		assertNull(ink());
		assertEquals(20 + 16.68, gs.getTextMatrix().getTranslateX(), 1e-6);
		rc.getState().graphicsState.renderMode = 7;
		tj("I");
		// Mode 7 only collects the outline as a clip, which takes effect when the text object
		// ends, so the full-page fill after endText leaves just the second I, starting at x 36.68.
		rc.endText();
		rc.fillShape(new Rectangle(0, 0, 300, H));
		Rectangle ink = ink();
		assertTrue("only the I is filled", ink.x >= 37 && ink.getMaxX() <= 55 && ink.height > 35 && ink.height < 50);
	}
}
