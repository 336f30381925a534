package com.solvalio.pdfPrint;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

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
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		assertEquals(Printable.PAGE_EXISTS, print.print(g, pf, 0));
		assertEquals(Printable.NO_SUCH_PAGE, print.print(g, pf, 1));
		SamplePdf.assertShowsSample(img, pdf);
	}

	@Test
	public void printsToACupsQueue() throws Exception {
		String printer = SamplePdf.testPrinter();
		Assume.assumeNotNull(printer);
		byte[] pdf = SamplePdf.create();
		PDFPrint print = new PDFPrint(new ByteArrayInputStream(pdf), null);
		String job = "pdfprint-" + System.nanoTime();
		PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
		attrs.add(new JobName(job, null));
		print.print(printer, new PrintSettings(), attrs);
		SamplePdf.assertShowsSample(SamplePdf.printedPage(job), pdf);
	}
}
