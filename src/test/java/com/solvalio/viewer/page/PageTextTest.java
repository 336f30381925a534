/*
 * Builds a one-page letter PDF in memory with pdfbox, reopens it through PdfDocument, and checks
 * text reading, search and rectangle selection against positions computed from Helvetica widths.
 * The page is built once in the @BeforeClass method and kept in a static field that every test
 * only reads. Expected y values are top-down: a baseline at PDF y lies 792 minus y from the top of
 * the letter page, so 690 becomes 102.
 */
package com.solvalio.viewer.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text extraction, search and selection on a letter page made by pdfbox: a heading shown with a
 * TJ word gap, a two-line paragraph with a note beside it, a label and its value on one row, and a
 * line in an embedded TrueType font with a ToUnicode map.
 */
public class PageTextTest {
	/**
	 * Used both to draw the page and by x(), so expected positions come from the same metrics the
	 * glyphs were laid out with.
	 */
	private static final PDFont HELVETICA = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	private static PdfPage page;

	@BeforeClass
	public static void open() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage p = new PDPage(PDRectangle.LETTER);
			doc.addPage(p);
			// Loading the TrueType file as a Type 0 font embeds it with a ToUnicode map, which is
			// what lets its line be extracted as text.
			PDFont embedded = PDType0Font.load(doc, PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
			try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
				cs.beginText();
				cs.setFont(HELVETICA, 12);
				cs.newLineAtOffset(72, 720);
				// A negative TJ number moves the next glyph right by 300/1000 × 12 = 3.6 points;
				// getText is expected to read that gap as one space in "Invoice number 42".
				cs.showTextWithPositioning(new Object[] { "Invoice", -300f, "number 42" });
				cs.endText();
				show(cs, HELVETICA, 72, 690, "The quick brown fox");
				// Same baseline as the paragraph's first line but far to its right; getText
				// expects it only after the whole paragraph, as a region of its own.
				show(cs, HELVETICA, 400, 690, "Total: 99.50");
				show(cs, HELVETICA, 72, 676, "jumps over the dog");
				show(cs, HELVETICA, 72, 560, "Name:");
				show(cs, HELVETICA, 300, 560, "ACME Corp");
				show(cs, embedded, 72, 500, "Embedded TrueType");
				// x 700 is beyond the letter width of 612, so this line lies off the page and is
				// absent from the expected text.
				show(cs, HELVETICA, 700, 300, "Off the page");
				// The form's text is placed only through the cm translation below, so finding it
				// tests that extraction follows the matrix into form content.
				PDFormXObject form = new PDFormXObject(doc);
				form.setBBox(new PDRectangle(200, 50));
				form.setResources(new PDResources());
				try (PDFormContentStream fs = new PDFormContentStream(form)) {
					fs.beginText();
					fs.setFont(HELVETICA, 12);
					fs.newLineAtOffset(0, 10);
					fs.showText("In a form");
					fs.endText();
				}
				// Saving and restoring the state confines the translation to the form.
				cs.saveGraphicsState();
				cs.transform(Matrix.getTranslateInstance(72, 390));
				cs.drawForm(form);
				cs.restoreGraphicsState();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			// Reopened from the saved bytes so the library reads the page from a real file.
			page = new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null).getPage(0);
		}
	}

	private static void show(PDPageContentStream cs, PDFont font, float x, float y, String text) throws Exception {
		cs.beginText();
		cs.setFont(font, 12);
		cs.newLineAtOffset(x, y);
		cs.showText(text);
		cs.endText();
	}

	/** x of a character offset of a Helvetica 12 string starting at 72 */
	private static double x(String text, int offset) throws Exception {
		// Glyph widths are in thousandths of the font size, so width / 1000 × 12 gives points;
		// x("The quick", 4) is the left edge of "quick".
		return 72 + HELVETICA.getStringWidth(text.substring(0, offset)) / 1000 * 12;
	}

	@Test
	public void getTextReadsTheLinesRegionByRegion() {
		// Order expected: the left column top to bottom, then the note beside it, then the lower
		// rows and the form; the off-page line is left out.
		assertEquals("Invoice number 42\nThe quick brown fox\njumps over the dog\nTotal: 99.50\nName:\nACME Corp\nEmbedded TrueType\nIn a form",
				page.getText());
	}

	@Test
	public void searchFindsWordsWithTheirPlaceOnThePage() throws Exception {
		// The calls below expect the first flag to make matching case-sensitive and the second to
		// require whole words: "QUICK" finds "quick" here, "quic" fails as a whole word and
		// "Quick" fails case-sensitively.
		Vector found = page.searchText("QUICK", false, false);
		assertEquals(1, found.size());
		TextPositionWithContext hit = (TextPositionWithContext) found.get(0);
		assertEquals("quick", hit.getText());
		assertEquals(1, hit.getPageNumber());
		// The text before a match carries a (P1) page marker ahead of it.
		assertEquals("(P1) The ", hit.getContextBefore());
		assertEquals(" brown fox", hit.getContextAfter());
		Point2D.Double[] q = hit.getQuadrilateral();
		// top-down page space: the baseline at 690 is 102 from the top
		assertEquals(x("The quick", 4), q[0].x, 0.5);
		// q[0] and q[3] give the word's left and right edges; q[0] is at the top and q[2] on the
		// bottom edge.
		assertEquals(x("The quick", 9), q[3].x, 0.5);
		// The top must be more than 7 points above the baseline and the bottom 0 to 4 points below
		// it.
		assertTrue(q[0].y < 102 - 7 && q[2].y > 102 && q[2].y < 106);
		assertEquals(0, hit.getAngle(), 1e-6);
		assertEquals(0, page.searchText("quick", true, true).size() - 1);
		assertEquals(0, page.searchText("quic", false, true).size());
		assertEquals(0, page.searchText("Quick", true, false).size());
		// The pattern crosses the TJ gap, so it only matches if that gap was read as a space.
		assertEquals("Invoice number", ((TextPosition) page.searchPattern(Pattern.compile("I\\w+ n\\w+")).get(0)).getText());
		// A hit in the embedded-font line shows the ToUnicode map decodes its glyphs.
		assertEquals("TrueType", ((TextPosition) page.findText("truetype", false, true).get(0)).getText());
		// text of a form drawn through cm: baseline 390 + 10
		q = ((TextPosition) page.findText("form", true, true).get(0)).getQuadrilateral();
		assertEquals(x("In a form", 5), q[2].x, 0.5);
		// Baseline 390 + 10 = 400 lies 792 − 400 = 392 from the top; the tolerance covers where
		// the bottom edge lands.
		assertEquals(392, q[2].y, 4);
	}

	@Test
	public void selectTextReturnsTheGlyphsInTheRectangle() throws Exception {
		// Edges of "over" in "jumps over the dog", which starts at x 72.
		double x0 = x("jumps over", 6), x1 = x("jumps over", 10);
		// Inset one point on each side and spanning y 110 to 116, just above the second line's
		// baseline at 116; whole glyphs are still expected.
		TextSelection sel = page.selectText(new Rectangle2D.Double(x0 + 1, 110, x1 - x0 - 2, 6));
		assertEquals("over", sel.getText());
		// The bounds are expected to reach the full glyph edges, not the inset rectangle.
		Rectangle2D shape = sel.getSelectionShape().getBounds2D();
		assertEquals(x0, shape.getMinX(), 0.5);
		assertEquals(x1, shape.getMaxX(), 0.5);
		// two lines of the paragraph, cut at the rectangle's sides
		sel = page.selectText(new Rectangle2D.Double(x0 + 1, 95, x1 - x0 - 2, 20));
		// From y 95 to 115 the rectangle crosses both lines; on the upper line the same x range
		// falls on "uick b", so selection cuts words at the sides.
		assertEquals("uick b\nover", sel.getText());
		// An area with no text gives an empty string.
		assertEquals("", page.selectText(new Rectangle2D.Double(300, 300, 50, 50)).getText());
	}
}
