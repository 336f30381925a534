/*
 * Renders the pages of the sample letter-size PDF through ImageDocument, both as images at a
 * chosen resolution and as PNG, JPEG and TIFF files, then reads the files back with ImageIO to
 * check size, resolution and pixels. The sample bytes are made once for the class, and each test
 * opens its own ImageDocument over them.
 */
package com.solvalio.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.page.content.TiffUtils;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdfPrint.SamplePdf;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

/**
 * Pages of the sample letter page (and a second, small page) written through ImageDocument as
 * images, PNG, JPEG and TIFF files.
 */
public class ImageDocumentTest {
	/**
	 * Built once; a failure is rethrown as ExceptionInInitializerError, so the class fails to load
	 * instead of each test failing on its own.
	 */
	private static final byte[] PDF;
	static {
		try {
			PDF = SamplePdf.create();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static ImageDocument open(byte[] pdf) throws Exception {
		return new ImageDocument(new ByteArrayInputStream(pdf), null);
	}

	/** The images of a file, with the resolution of the first */
	private static BufferedImage[] read(byte[] file, int[] dpi) throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file))) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			// getNumImages(true) scans the whole file, so every page of a multi-page TIFF is read.
			BufferedImage[] images = new BufferedImage[reader.getNumImages(true)];
			for (int i = 0; i < images.length; i++)
				images[i] = reader.read(i);
			// Only the first two resolution entries are copied, so dpi must hold at least two.
			if (dpi != null)
				System.arraycopy(TiffUtils.getResolution(reader.getImageMetadata(0)), 0, dpi, 0, 2);
			return images;
		}
	}

	@Test
	public void pageImagesShowThePageAtTheAskedResolution() throws Exception {
		ImageDocument doc = open(PDF);
		BufferedImage img = doc.getPageImage(0, 144);
		// 612 by 792 points at 144 dpi is twice that in pixels, 1224 by 1584; at 36 dpi it is
		// half, 306 wide.
		assertEquals(1224, img.getWidth());
		assertEquals(1584, img.getHeight());
		SamplePdf.assertShowsSample(img, PDF);
		img = doc.getPageImage(0, 36, BufferedImage.TYPE_BYTE_GRAY);
		assertEquals(306, img.getWidth());
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, img.getType());
		// the red rectangle, top-down at 72,212 and 100 by 80
		img = doc.getPageImage(0, new Rectangle2D.Double(82, 222, 80, 60), 144);
		// The 80 by 60 point region lies inside the red rectangle, 82 to 162 across and 222 to 282
		// down, so at 144 dpi it is 160 by 120 pixels, red at both corners.
		assertEquals(160, img.getWidth());
		assertEquals(120, img.getHeight());
		assertEquals(Color.red.getRGB(), img.getRGB(0, 0));
		assertEquals(Color.red.getRGB(), img.getRGB(159, 119));
	}

	@Test
	public void pagesAreWrittenAsPngJpegAndTiffFiles() throws Exception {
		ImageDocument doc = open(PDF);
		int[] dpi = new int[2];
		// the filter argument is no resolution: the page comes out at its size in points
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.writeImage(0, out, 5);
		BufferedImage png = read(out.toByteArray(), dpi)[0];
		assertEquals(612, png.getWidth());
		assertEquals(72, dpi[0]);
		SamplePdf.assertShowsSample(png, PDF);
		out.reset();
		doc.writeImage(0, out, 5, 0.9f);
		// lossy: the same pixels as the PNG, give or take a few levels
		BufferedImage jpeg = read(out.toByteArray(), null)[0];
		long diff = 0;
		for (int y = 0; y < 792; y++)
			for (int x = 0; x < 612; x++)
				for (int shift = 0; shift < 24; shift += 8)
					diff += Math.abs((jpeg.getRGB(x, y) >> shift & 255) - (png.getRGB(x, y) >> shift & 255));
		// The mean absolute difference per channel, over 612 * 792 * 3 samples, stays under 2
		// levels.
		assertTrue("mean difference", diff / (3.0 * 612 * 792) < 2);
		out.reset();
		doc.writeImage(0, out, new TIFFOptions(100, "lzw"));
		BufferedImage tiff = read(out.toByteArray(), dpi)[0];
		// At 100 dpi the page is 612 * 100 / 72 = 850 by 792 * 100 / 72 = 1100.
		assertEquals(850, tiff.getWidth());
		assertEquals(1100, tiff.getHeight());
		assertEquals(100, dpi[1]);
		SamplePdf.assertShowsSample(tiff, PDF);
		try {
			doc.writeImage(0, new ByteArrayOutputStream(), new TIFFOptions(72, "Wavelet"));
			fail("unknown compression");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	/** Keyless, the TIFF export of a page already drawn carries the evaluation watermark. */
	@Test
	public void keylessExportOfADrawnPageCarriesTheWatermark() throws Exception {
		ImageDocument doc = open(PDF);
		doc.getPageImage(0, 72);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.writeAllImages(out, new TIFFOptions(72, "lzw"));
		BufferedImage page = read(out.toByteArray(), null)[0];
		// the diagonal text is 0.85 grey, a colour the page itself has (almost) nowhere
		int grey = new Color(217, 217, 217).getRGB(), watermark = 0;
		for (int y = 0; y < 792; y++)
			for (int x = 0; x < 612; x++)
				watermark += page.getRGB(x, y) == grey ? 1 : 0;
		assertTrue("watermark pixels: " + watermark, watermark > 1000);
	}

	@Test
	public void allPagesGoToOneMultiPageFaxTiff() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = Loader.loadPDF(PDF)) {
			// A second 300 by 200 page whose top half, x 0 to 150, is filled blue.
			PDPage small = new PDPage(new PDRectangle(300, 200));
			doc.addPage(small);
			try (PDPageContentStream cs = new PDPageContentStream(doc, small)) {
				cs.setNonStrokingColor(Color.blue);
				cs.addRect(0, 100, 150, 100);
				cs.fill();
			}
			doc.save(pdf);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		open(pdf.toByteArray()).writeAllImages(out, new TIFFOptions(144, "G4"));
		BufferedImage[] pages = read(out.toByteArray(), null);
		assertEquals(2, pages.length);
		assertEquals(1224, pages[0].getWidth());
		// G4 is bilevel, so the pages read back as TYPE_BYTE_BINARY and every colour becomes black
		// or white.
		assertEquals(BufferedImage.TYPE_BYTE_BINARY, pages[0].getType());
		// Pixel 244, 504 at 144 dpi is point 122, 252 from the top, which lies inside the red
		// rectangle and comes out black; 244, 300 lies above it.
		assertEquals(Color.black.getRGB(), pages[0].getRGB(244, 504));
		assertEquals(Color.white.getRGB(), pages[0].getRGB(244, 300));
		// The small page at 144 dpi is 600 by 400; pixel 100, 100 is point 50, 150 in PDF space,
		// inside the blue half.
		assertEquals(600, pages[1].getWidth());
		assertEquals(400, pages[1].getHeight());
		assertEquals(Color.black.getRGB(), pages[1].getRGB(100, 100));
		assertEquals(Color.white.getRGB(), pages[1].getRGB(100, 300));
	}
}
