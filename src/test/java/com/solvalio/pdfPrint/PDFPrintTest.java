/*
 * Checks PDFPrint's Printable path by drawing onto a white 612 x 792 raster, and its printing to a
 * named printer. The raster tests compare pixels with the SamplePdf page, a caller's watermark,
 * and annotation appearances chosen by their print flag. The printer test runs only when
 * SamplePdf.testPrinter names a queue, and compares the printed job's page with the same sample.
 */
package com.solvalio.pdfPrint;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;

import java.awt.geom.AffineTransform;
import java.io.OutputStream;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.junit.Assume;
import org.junit.Test;

import com.solvalio.pdf.PrintSettings;

public class PDFPrintTest {
	@Test
	public void printablePathDrawsThePageContentInPlace() throws Exception {
		byte[] pdf = SamplePdf.create();
		PDFPrint print = new PDFPrint(new ByteArrayInputStream(pdf), null);
		PageFormat pf = print.getPageFormat(0);
		assertEquals(612, pf.getWidth(), 0.01);
		// the caller's watermark is drawn over the page, in crop box space, in print mode (1)
		print.setWatermark((wg, mode, index, w, h) -> {
			wg.setColor(mode == 1 && index == 0 ? Color.gray : Color.red);
			wg.fillRect(w - 20, h - 20, 10, 10);
		});
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		assertEquals(Printable.PAGE_EXISTS, print.print(g, pf, 0));
		// The sample has no page 1, so PDFPrint reports NO_SUCH_PAGE.
		assertEquals(Printable.NO_SUCH_PAGE, print.print(g, pf, 1));
		SamplePdf.assertShowsSample(img, pdf);
		// Pixel (597, 777) is the center of the 10 x 10 square at w - 20, h - 20 with w 612 and h
		// 792. Gray there shows that mode 1 and index 0 were passed, since any other call paints
		// it red.
		assertEquals(Color.gray.getRGB(), img.getRGB(612 - 15, 792 - 15));
	}

	@Test
	public void printsAnnotationAppearancesWithThePrintFlag() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			// Two squares side by side, at x 100-200 and 300-400, y 600-700; only the first gets
			// the print flag.
			for (int i = 0; i < 2; i++) {
				// The appearance fills the lower half of its box; its matrix turns it a quarter turn,
				// so once fitted to the rectangle the right half is blue.
				PDAppearanceStream ap = new PDAppearanceStream(doc);
				ap.setBBox(new PDRectangle(0, 0, 10, 10));
				// This matrix maps (x, y) to (-y, x).
				ap.setMatrix(new AffineTransform(0, 1, -1, 0, 0, 0));
				try (OutputStream os = ap.getCOSObject().createOutputStream()) {
					os.write("0 0 1 rg 0 0 10 5 re f".getBytes());
				}
				PDAnnotationSquare square = new PDAnnotationSquare();
				square.setRectangle(new PDRectangle(100 + 200 * i, 600, 100, 100));
				square.setPrinted(i == 0);
				PDAppearanceDictionary appearance = new PDAppearanceDictionary();
				appearance.setNormalAppearance(ap);
				square.setAppearance(appearance);
				page.getAnnotations().add(square);
			}
			doc.save(out);
		}
		PDFPrint print = new PDFPrint(new ByteArrayInputStream(out.toByteArray()), null);
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		print.print(g, print.getPageFormat(0), 0);
		// Row 140 is PDF y 652, inside both boxes. The filled part y 0-5 turns into x -5 to 0 of
		// the turned box x -10 to 0, which maps onto 150-200. So x 175 is blue, x 125 white, and x
		// 375, in the unprinted square, white.
		assertEquals(0x0000ff, img.getRGB(175, 140) & 0xffffff);
		assertEquals(0xffffff, img.getRGB(125, 140) & 0xffffff);
		assertEquals(0xffffff, img.getRGB(375, 140) & 0xffffff);
	}

	@Test
	public void printsToACupsQueue() throws Exception {
		String printer = SamplePdf.testPrinter();
		// Assume skips the test, rather than failing it, when no test printer is configured.
		Assume.assumeNotNull(printer);
		byte[] pdf = SamplePdf.create();
		PDFPrint print = new PDFPrint(new ByteArrayInputStream(pdf), null);
		// A job name unique to this run is what printedPage is given to find the output.
		String job = "pdfprint-" + System.nanoTime();
		PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
		attrs.add(new JobName(job, null));
		print.print(printer, new PrintSettings(), attrs);
		SamplePdf.assertShowsSample(SamplePdf.printedPage(job), pdf);
	}
}
