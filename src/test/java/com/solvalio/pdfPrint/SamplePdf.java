package com.solvalio.pdfPrint;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

/**
 * A one-page letter PDF made with pdfbox, and where its marks are (in the page's top-down pixels
 * at 72 dpi): Helvetica text, text in an embedded TrueType font, a red and a CMYK cyan rectangle,
 * a green line, a yellow lossless image, a magenta JPEG image and an orange form XObject.
 */
public class SamplePdf {
	/** x, y (top-down), expected color */
	public static final Object[][] MARKS = { { 122, 252, Color.red }, { 250, 252, Color.cyan }, { 400, 252, Color.yellow },
			{ 400, 372, Color.magenta }, { 122, 372, Color.orange }, { 250, 342, Color.green } };

	/** The bands of the two text lines (x, y, w, h, top-down) and their colors */
	public static final Object[][] TEXT = { { 72, 70, 260, 26, Color.black }, { 72, 120, 260, 26, Color.blue } };

	public static byte[] create() throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			PDType0Font embedded = PDType0Font.load(doc, PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
			PDFormXObject form = new PDFormXObject(doc);
			form.setBBox(new PDRectangle(0, 0, 100, 80));
			try (org.apache.pdfbox.pdmodel.PDFormContentStream fs = new org.apache.pdfbox.pdmodel.PDFormContentStream(form)) {
				fs.setNonStrokingColor(Color.orange);
				fs.addRect(0, 0, 100, 80);
				fs.fill();
			}
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
				cs.newLineAtOffset(72, 700);
				cs.showText("Standard Helvetica");
				cs.endText();
				cs.beginText();
				cs.setNonStrokingColor(Color.blue);
				cs.setFont(embedded, 24);
				cs.newLineAtOffset(72, 650);
				cs.showText("Embedded TrueType");
				cs.endText();
				cs.setNonStrokingColor(Color.red);
				cs.addRect(72, 500, 100, 80);
				cs.fill();
				cs.setNonStrokingColor(1f, 0f, 0f, 0f);
				cs.addRect(200, 500, 100, 80);
				cs.fill();
				cs.setStrokingColor(Color.green);
				cs.setLineWidth(6);
				cs.moveTo(200, 450);
				cs.lineTo(300, 450);
				cs.stroke();
				cs.drawImage(LosslessFactory.createFromImage(doc, filled(Color.yellow)), 350, 500, 100, 80);
				cs.drawImage(JPEGFactory.createFromImage(doc, filled(Color.magenta)), 350, 380, 100, 80);
				cs.saveGraphicsState();
				cs.transform(new org.apache.pdfbox.util.Matrix(1, 0, 0, 1, 72, 380));
				cs.drawForm(form);
				cs.restoreGraphicsState();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Check that a drawing of the sample page, at any scale and offset, shows its marks and text
	 * in place: the red rectangle gives the scale and offset, the other marks must have their
	 * colors where they belong, and the ink of each text line must match pdfbox's own drawing.
	 */
	public static void assertShowsSample(BufferedImage img, byte[] pdf) throws IOException {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (near(Color.red, new Color(img.getRGB(x, y)))) {
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
		assertTrue("no red rectangle", maxX > minX);
		double scale = (maxX - minX + 1) / 100.0;
		assertEquals("aspect", scale, (maxY - minY + 1) / 80.0, 0.05 * scale);
		double ox = minX - 72 * scale, oy = minY - 212 * scale;
		for (Object[] m : MARKS) {
			Color c = new Color(img.getRGB((int) (ox + (Integer) m[0] * scale), (int) (oy + (Integer) m[1] * scale)));
			assertTrue(m[2] + " at " + m[0] + "," + m[1] + " is " + c, near((Color) m[2], c));
		}
		BufferedImage ref;
		try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(pdf)) {
			ref = new org.apache.pdfbox.rendering.PDFRenderer(doc).renderImage(0, (float) scale);
		}
		for (Object[] t : TEXT) {
			int x0 = (int) ((Integer) t[0] * scale), y0 = (int) ((Integer) t[1] * scale);
			int w = (int) ((Integer) t[2] * scale), h = (int) ((Integer) t[3] * scale);
			Color c = (Color) t[4];
			int inked = 0, matched = 0, refInked = 0, refMatched = 0;
			for (int y = y0; y < y0 + h; y++)
				for (int x = x0; x < x0 + w; x++) {
					if (ink(img, (int) (x + ox), (int) (y + oy), c)) {
						inked++;
						if (inkNear(ref, x, y, c, 0, 0))
							matched++;
					}
					if (ink(ref, x, y, c)) {
						refInked++;
						if (inkNear(img, x, y, c, ox, oy))
							refMatched++;
					}
				}
			assertTrue("text ink " + inked + "/" + refInked, refInked > 100 && inked > refInked / 2);
			assertTrue("text in place " + matched + "/" + inked + ", " + refMatched + "/" + refInked, matched > 0.9 * inked && refMatched > 0.9 * refInked);
		}
	}

	/**
	 * The CUPS queue tests print to: system property solvalio.test.printer, default PDF (a
	 * cups-pdf queue)
	 * 
	 * @return the queue name, or null when no such print service exists
	 */
	public static String testPrinter() {
		String name = System.getProperty("solvalio.test.printer", "PDF");
		for (javax.print.PrintService s : java.awt.print.PrinterJob.lookupPrintServices())
			if (s.getName().equals(name))
				return name;
		return null;
	}

	/**
	 * Wait for the file the test queue writes for a job: a PDF whose name holds the job name, in
	 * the directory of system property solvalio.test.printerOutput (default ~/PDF, where cups-pdf
	 * writes)
	 * 
	 * @param token
	 *            a unique part of the job name
	 * @return the first page of the printed file, drawn at 72 dpi
	 */
	public static BufferedImage printedPage(String token) throws Exception {
		java.io.File dir = new java.io.File(System.getProperty("solvalio.test.printerOutput", System.getProperty("user.home") + "/PDF"));
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			java.io.File[] files = dir.listFiles((d, n) -> n.contains(token) && n.endsWith(".pdf"));
			if (files != null && files.length > 0) {
				long size = files[0].length();
				Thread.sleep(1000);
				if (size > 0 && size == files[0].length())
					try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(files[0])) {
						BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(doc).renderImage(0, 1f);
						files[0].delete();
						return page;
					}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("Nothing printed for " + token + " in " + dir);
	}

	private static boolean near(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed()) < 40 && Math.abs(a.getGreen() - b.getGreen()) < 40 && Math.abs(a.getBlue() - b.getBlue()) < 40;
	}

	private static boolean ink(BufferedImage img, int x, int y, Color c) {
		if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight())
			return false;
		Color p = new Color(img.getRGB(x, y));
		return p.getRed() + p.getGreen() + p.getBlue() < 450 && Math.abs(p.getBlue() - p.getRed()) < 60 == (c.getBlue() == c.getRed());
	}

	private static boolean inkNear(BufferedImage img, int x, int y, Color c, double ox, double oy) {
		for (int dy = -2; dy <= 2; dy++)
			for (int dx = -2; dx <= 2; dx++)
				if (ink(img, (int) (x + ox) + dx, (int) (y + oy) + dy, c))
					return true;
		return false;
	}

	private static BufferedImage filled(Color c) {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 16, 16);
		g.dispose();
		return img;
	}
}
