package com.solvalio.pdfPrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PDFPrintTest {
	@Test
	public void printablePathDrawsThePageContentInPlace() throws Exception {
		PDFPrint print = new PDFPrint(new ByteArrayInputStream(SamplePdf.create()), null);
		PageFormat pf = print.getPageFormat(0);
		assertEquals(612, pf.getWidth(), 0.01);
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		assertEquals(Printable.PAGE_EXISTS, print.print(g, pf, 0));
		assertEquals(Printable.NO_SUCH_PAGE, print.print(g, pf, 1));
		javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/render/printable.png"));
		for (Object[] m : SamplePdf.MARKS)
			assertNear((Color) m[2], new Color(img.getRGB((Integer) m[0], (Integer) m[1])));
	}

	static void assertNear(Color expected, Color actual) {
		assertTrue(expected + " != " + actual, Math.abs(expected.getRed() - actual.getRed()) < 40 && Math.abs(expected.getGreen() - actual.getGreen()) < 40
				&& Math.abs(expected.getBlue() - actual.getBlue()) < 40);
	}
}
