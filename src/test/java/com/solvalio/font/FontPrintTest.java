/*
 * Writes one line of text in each of four fonts on a 300 by 200 page, using Helvetica, embedded
 * TrueType, embedded composite (Type 0) and a hand-built Type 3 font. The page is saved and
 * printed through PDFPrint's Printable path into an image at twice the page scale. The ink helper
 * finds the dark pixels in a horizontal band and turns them back into page units. For the first
 * three lines the test checks position and width against pdfbox's own string widths. The Type 3
 * line is checked as two exact squares with a white gap between them.
 */
package com.solvalio.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solvalio.pdfPrint.PDFPrint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.junit.Test;

/**
 * A page with text in a standard font, an embedded TrueType font, an embedded composite font and
 * a Type 3 font, printed through PDFPrint's Printable path into an image.
 */
public class FontPrintTest {
	/**
	 * A font resource bundled with pdfbox, read from the classpath.
	 */
	private static final String TTF = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
	/**
	 * Image pixels per page unit in each direction.
	 */
	private static final int SCALE = 2;

	private static InputStream ttf() {
		return FontPrintTest.class.getResourceAsStream(TTF);
	}

	/**
	 * A Type 3 font whose glyph "a" is a 500 by 500 square with an advance of 1000.
	 */
	private static PDType3Font type3(PDDocument doc) throws Exception {
		// The glyph procedure declares an advance of 1000 and a 500 by 500 box, then fills that
		// square. The 0.001 font matrix makes it half an em: at size 24 it is 12 wide, with an
		// advance of 24.
		COSStream proc = doc.getDocument().createCOSStream();
		try (OutputStream out = proc.createOutputStream()) {
			out.write("1000 0 0 0 500 500 d1 0 0 500 500 re f".getBytes());
		}
		COSDictionary procs = new COSDictionary();
		procs.setItem(COSName.getPDFName("a"), proc);
		COSArray differences = new COSArray();
		// The Differences array maps code 97 to the glyph name a.
		differences.add(COSInteger.get(97));
		differences.add(COSName.getPDFName("a"));
		COSDictionary encoding = new COSDictionary();
		encoding.setItem(COSName.DIFFERENCES, differences);
		COSArray matrix = new COSArray();
		for (float f : new float[] { 0.001f, 0, 0, 0.001f, 0, 0 })
			matrix.add(new COSFloat(f));
		COSArray widths = new COSArray();
		widths.add(COSInteger.get(1000));
		COSDictionary font = new COSDictionary();
		font.setItem(COSName.TYPE, COSName.FONT);
		font.setItem(COSName.SUBTYPE, COSName.getPDFName("Type3"));
		font.setItem(COSName.FONT_BBOX, new PDRectangle(0, 0, 500, 500).getCOSArray());
		font.setItem(COSName.FONT_MATRIX, matrix);
		font.setItem(COSName.CHAR_PROCS, procs);
		font.setItem(COSName.ENCODING, encoding);
		// FirstChar and LastChar are both 97, so the Widths array has one entry.
		font.setInt(COSName.FIRST_CHAR, 97);
		font.setInt(COSName.LAST_CHAR, 97);
		font.setItem(COSName.WIDTHS, widths);
		return new PDType3Font(font);
	}

	/**
	 * Dark pixels in a band of the page (page units, y up), in page units, or null.
	 */
	private static Rectangle ink(BufferedImage image, int bottom, int top) {
		// Scans image rows (h - top) * SCALE up to but not including (h - bottom) * SCALE. For h =
		// 200 and the band 32 to 66, that is rows 268 to 335. A pixel counts as ink when its blue
		// byte is under 128.
		Rectangle r = null;
		int h = image.getHeight() / SCALE;
		for (int y = (h - top) * SCALE; y < (h - bottom) * SCALE; y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFF) < 128) {
					// Halving x and flipping y turns the pixel into a 1 by 1 page-unit rectangle
					// with y counted upward. The union of all such rectangles is the result.
					Rectangle p = new Rectangle(x / SCALE, h - 1 - y / SCALE, 1, 1);
					if (r == null)
						r = p;
					else
						r.add(p);
				}
		return r;
	}

	@Test
	public void textOfEachFontKindPrintsInPlaceWithItsWidths() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		float[] widths = new float[4];
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(300, 200));
			doc.addPage(page);
			// Both embedded fonts load the same TrueType data, once as a simple font and once as a
			// composite font.
			PDFont[] fonts = { new PDType1Font(Standard14Fonts.FontName.HELVETICA), PDTrueTypeFont.load(doc, ttf(), WinAnsiEncoding.INSTANCE),
					PDType0Font.load(doc, ttf()), type3(doc) };
			String[] texts = { "Hello", "Hello", "Hello", "aa" };
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				for (int i = 0; i < fonts.length; i++) {
					cs.beginText();
					cs.setFont(fonts[i], 24);
					// The baselines fall at 160, 120, 80 and 40.
					cs.newLineAtOffset(20, 160 - 40 * i);
					if (i < 3)
						cs.showText(texts[i]);
					else
						cs.appendRawCommands("(aa) Tj\n");
					cs.endText();
					// getStringWidth is in thousandths of an em, so dividing by 1000 and
					// multiplying by 24 gives page units. The Type 3 width stays 0 because its
					// line is checked separately.
					widths[i] = i < 3 ? fonts[i].getStringWidth(texts[i]) / 1000 * 24 : 0;
				}
			}
			doc.save(pdf);
		}
		// The second argument is null.
		PDFPrint print = new PDFPrint(new ByteArrayInputStream(pdf.toByteArray()), null);
		BufferedImage image = new BufferedImage(300 * SCALE, 200 * SCALE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// Scales the graphics so page units map to two pixels each, matching what ink expects.
		g.scale(SCALE, SCALE);
		// Prints page 0 with the page format PDFPrint reports for it.
		assertEquals(Printable.PAGE_EXISTS, print.print(g, print.getPageFormat(0), 0));
		for (int i = 0; i < 3; i++) {
			int baseline = 160 - 40 * i;
			// The band runs from 8 below to 26 above the baseline, which is enough for 24-point
			// text.
			Rectangle ink = ink(image, baseline - 8, baseline + 26);
			assertNotNull("line " + i, ink);
			// The ink must start about 20 from the left, and its bottom must sit about on the
			// baseline, since "Hello" has no descender.
			assertTrue("line " + i + " " + ink, ink.x >= 19 && ink.x <= 23 && ink.y >= baseline - 1 && ink.y <= baseline + 1);
			// The right edge must be within 3 units of 20 plus the computed width, and the ink
			// must be over 15 units tall.
			assertTrue("line " + i + " " + ink, Math.abs(ink.getMaxX() - (20 + widths[i])) < 3 && ink.height > 15);
		}
		// the Type 3 squares: 12 wide, 24 apart
		assertEquals(new Rectangle(20, 40, 36, 12), ink(image, 32, 66));
		// The squares span x 20 to 32 and 44 to 56 on y 40 to 52. Page point (38, 45) is in the
		// gap between them, so it must stay white.
		assertEquals("gap", 0xFFFFFF, image.getRGB(38 * SCALE, (200 - 45) * SCALE) & 0xFFFFFF);
	}
}
