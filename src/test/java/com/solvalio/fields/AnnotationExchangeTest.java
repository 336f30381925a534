/*
 * Builds the TestForms page with or without a note and a red square, and opens it through
 * PdfDocument. FDF and XFDF exports from the annotated copy are imported into a copy without
 * annotations, and the imported annotations are checked both in memory and after saving with
 * pdfbox. Other tests print the page and flatten it, and each looks for the square's red pixels.
 * The last test reads back a note's state model and a caret's inserted text from a PDF built
 * directly with pdfbox.
 */
package com.solvalio.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.annotation.CaretAnnotation;
import com.solvalio.pdf.annotation.TextAnnotation;
import com.solvalio.pdf.annotation.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCaret;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;

/**
 * Annotations of a pdfbox-made page through PdfDocument: FDF and XFDF export and import, drawing
 * when the page prints, flattening into the page contents.
 */
public class AnnotationExchangeTest {

	private static PdfDocument open(boolean annotations) throws Exception {
		// Each call parses a freshly generated PDF, so tests never share a document. The second
		// argument is null.
		return new PdfDocument(new ByteArrayInputStream(TestForms.form(annotations)), null);
	}

	/** The annotations of page 0 that are not widgets, by subtype. */
	private static String markup(PdfDocument doc) throws Exception {
		// Widgets are skipped, so only markup annotations are listed. Vector.toString gives a
		// string such as "[Text, Square]".
		Vector v = new Vector();
		for (Object o : doc.getPage(0).getAnnotations()) {
			if (!(o instanceof Widget)) {
				v.add(((AnnotationImpl) o).getDictionary().get("Subtype").getStringValue());
			}
		}
		return v.toString();
	}

	private static boolean redAt(BufferedImage img, int x, int y) {
		Color c = new Color(img.getRGB(x, y));
		// The loose thresholds accept near-red pixels as well as the exact (255, 0, 0) of the
		// square's colour.
		return c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80;
	}

	@Test
	public void fdfAndXfdfCarryTheAnnotationsToAnotherCopy() throws Exception {
		PdfDocument source = open(true);
		ByteArrayOutputStream fdf = new ByteArrayOutputStream();
		// Both exports come from the same annotated source.
		source.writeFdf(fdf, null);
		ByteArrayOutputStream xfdf = new ByteArrayOutputStream();
		source.writeXfdf(xfdf, null);
		assertTrue(xfdf.toString("UTF-8").contains("<contents>check this</contents>"));

		// Pass 0 imports the FDF and pass 1 the XFDF, each into a new copy that has only widgets.
		for (int i = 0; i < 2; i++) {
			PdfDocument target = open(false);
			if (i == 0) {
				target.importAnnotationsFdf(new ByteArrayInputStream(fdf.toByteArray()));
			} else {
				target.importAnnotationsXfdf(new ByteArrayInputStream(xfdf.toByteArray()));
			}
			// Only the two imported annotations appear, in the order they were written.
			assertEquals("[Text, Square]", markup(target));
			Vector annots = target.getPage(0).getAnnotations();
			// The note is second to last because TestForms adds the square after it.
			assertEquals("check this", ((TextAnnotation) annots.get(annots.size() - 2)).getContents());

			ByteArrayOutputStream saved = new ByteArrayOutputStream();
			target.writeDocument(saved);
			try (PDDocument check = Loader.loadPDF(saved.toByteArray())) {
				java.util.List<PDAnnotation> list = check.getPage(0).getAnnotations();
				// The square's rectangle (300, 600, 100, 50) gives lower-left x 300 and
				// upper-right y 600 + 50 = 650. The tolerance is one unit.
				PDAnnotation square = list.get(list.size() - 1);
				assertEquals("Square", square.getSubtype());
				assertEquals(300f, square.getRectangle().getLowerLeftX(), 1);
				assertEquals(650f, square.getRectangle().getUpperRightY(), 1);
			}
		}
	}

	@Test
	public void annotationsAreDrawnWhenThePagePrints() throws Exception {
		PdfDocument doc = open(true);
		PageFormat pf = new PageFormat();
		Paper paper = new Paper();
		// With an A4 paper of 595 by 842 points and no margin, one page point maps to one image
		// pixel with no offset.
		paper.setSize(595, 842);
		paper.setImageableArea(0, 0, 595, 842);
		pf.setPaper(paper);
		BufferedImage img = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 595, 842);
		// Page y runs upward and image rows run downward, so the square's vertical extent maps to
		// rows 192 to 242, and row 217 lies between them.
		doc.print(g, pf, 0);
		g.dispose();
		// the left edge of the red square, x 300, from y 842-650 to 842-600
		assertTrue(redAt(img, 300, 217));
	}

	@Test
	public void flattenedAnnotationsBecomePageContent() throws Exception {
		PdfDocument doc = open(true);
		// The true argument yields two refs while markup lists no note or square. After saving,
		// only widgets remain, and the square's red is expected in the rendered page content
		// instead.
		assertEquals(2, doc.getPage(0).getAnnotationRefs(true).size());
		assertEquals("[]", markup(doc));
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		doc.writeDocument(saved);
		try (PDDocument check = Loader.loadPDF(saved.toByteArray())) {
			for (PDAnnotation a : check.getPage(0).getAnnotations()) {
				assertEquals("Widget", a.getSubtype());
			}
			// renderImage with only a page index renders at 72 dpi, so pixel (300, 217) is the
			// same point as in the print test.
			BufferedImage img = new PDFRenderer(check).renderImage(0);
			assertTrue(redAt(img, 300, 217));
		}
	}

	@Test
	public void loadedNotesAndCaretsKeepTheirStateModelAndInsertedText() throws Exception {
		byte[] pdf;
		// The PDF has a note with the Review state model, a plain note and a caret. Their order
		// fixes the indexes 0, 1 and 2 read below.
		try (PDDocument d = new PDDocument()) {
			PDPage page = new PDPage();
			d.addPage(page);
			PDAnnotationText review = new PDAnnotationText();
			review.setStateModel("Review");
			PDAnnotationCaret caret = new PDAnnotationCaret();
			// The IT entry is written as a name directly into the caret's dictionary.
			caret.getCOSObject().setName(COSName.getPDFName("IT"), "Replace");
			for (PDAnnotation a : new PDAnnotation[] { review, new PDAnnotationText(), caret }) {
				a.setRectangle(new PDRectangle(100, 600, 20, 20));
				page.getAnnotations().add(a);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			d.save(out);
			pdf = out.toByteArray();
		}
		Vector annots = new PdfDocument(new ByteArrayInputStream(pdf), null).getPage(0).getAnnotations();
		assertTrue(((TextAnnotation) annots.get(0)).hasStateModel());
		assertFalse(((TextAnnotation) annots.get(1)).hasStateModel());
		assertEquals("Replace", ((CaretAnnotation) annots.get(2)).getInsertedText());
	}
}
