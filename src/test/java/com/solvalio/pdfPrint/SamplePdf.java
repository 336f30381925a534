package com.solvalio.pdfPrint;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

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

	private static BufferedImage filled(Color c) {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 16, 16);
		g.dispose();
		return img;
	}
}
