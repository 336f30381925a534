/*
 * Builds a one-page letter PDF in memory with PDFBox, holding two JPEG 2000 images and one JBIG2
 * image, then prints it through PDFPrint onto a white 612 x 792 raster and checks the color where
 * each image lands. jpx writes a bare lossless codestream with an ImageIO jpeg2000 writer, segment
 * and jbig2 put JBIG2 segments end to end, and image wraps any of these bytes in a raw stream with
 * its filter and square size. assertColor reads the raster in PDF coordinates.
 */
package com.solvalio.pdf.content.graphics;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Test;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.solvalio.pdfPrint.PDFPrint;

/**
 * JPEG 2000 and JBIG2 images, decoded by the served ImageIO readers, printed through PDFPrint's
 * Printable path
 */
public class CodecImagesTest {
	@Test
	public void jpxAndJbig2ImagesPrintInPlace() throws Exception {
		// The left eight columns are red and the right eight blue, so the assertions can tell the
		// halves apart and would catch a mirrored image.
		BufferedImage rgb = new BufferedImage(16, 16, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 8, 16);
		g.setColor(Color.blue);
		g.fillRect(8, 0, 8, 16);
		BufferedImage gray = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		g = gray.createGraphics();
		g.setColor(new Color(64, 64, 64));
		g.fillRect(0, 0, 8, 8);
		// Row 0 gets 255 and row 1 stays 0, so as a soft mask this keeps the top half of A opaque
		// and lets the bottom half show the white page.
		BufferedImage topHalf = new BufferedImage(1, 2, BufferedImage.TYPE_BYTE_GRAY);
		topHalf.getRaster().setSample(0, 0, 0, 255);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			// The XObject dictionary is set at the COS level, so the names A, B and C in the
			// content stream map straight to these streams.
			COSDictionary xobjects = new COSDictionary();
			page.setResources(new PDResources());
			page.getResources().getCOSObject().setItem(COSName.XOBJECT, xobjects);
			// the colors of the codestream, with a soft mask showing the top half
			COSStream a = image(doc, jpx(rgb), "JPXDecode", 16);
			a.setItem(COSName.SMASK, LosslessFactory.createFromImage(doc, topHalf).getCOSObject());
			xobjects.setItem("A", a);
			// a given color space takes the Decode array
			COSStream b = image(doc, jpx(gray), "JPXDecode", 8);
			// Decode [1 0] inverts the gray: 64 becomes 255 - 64 = 191, the 0xbf checked at (400,
			// 600).
			b.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
			b.setItem(COSName.DECODE, new COSArray(java.util.Arrays.asList(COSInteger.ONE, COSInteger.ZERO)));
			xobjects.setItem("B", b);
			// 8 x 8, left half black (MMR coded); the page information segment comes from the globals
			COSStream c = image(doc, jbig2(segment(1, 38, concat(new byte[] { 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
					new byte[] { 0x26, (byte) 0xaf, -1, -1, (byte) 0xf0 })), segment(2, 49, new byte[0])), "JBIG2Decode", 8);
			c.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
			// The bilevel JBIG2 data is declared with one bit per component.
			c.setInt(COSName.BITS_PER_COMPONENT, 1);
			// The globals are a plain stream: with a null filter, image adds no Filter, Subtype,
			// Width or Height. Its segment is number 0, ahead of the page stream's segments 1 and
			// 2.
			COSStream globals = image(doc, segment(0, 48, new byte[] { 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }), null, 0);
			COSDictionary parms = new COSDictionary();
			parms.setItem(COSName.JBIG2_GLOBALS, globals);
			c.setItem(COSName.DECODE_PARMS, parms);
			xobjects.setItem("C", c);
			COSStream content = doc.getDocument().createCOSStream();
			try (OutputStream os = content.createOutputStream()) {
				// Each image is scaled to 200 x 200 points: A spans x 50-250, y 500-700; B spans x
				// 300-500, y 500-700; C spans x 50-250, y 100-300.
				os.write("q 200 0 0 200 50 500 cm /A Do Q q 200 0 0 200 300 500 cm /B Do Q q 200 0 0 200 50 100 cm /C Do Q".getBytes());
			}
			page.getCOSObject().setItem(COSName.CONTENTS, content);
			doc.save(out);
		}
		// PDFPrint reads the saved bytes, not the in-memory PDDocument.
		PDFPrint print = new PDFPrint(new ByteArrayInputStream(out.toByteArray()), null);
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		print.print(g, print.getPageFormat(0), 0);
		// In A's top half, x 100 falls in the red left half (50-150) and x 200 in the blue right
		// half; y 550 lies in the bottom half, which the soft mask hides, so it stays white.
		assertColor(img, 100, 650, 0xff0000);
		assertColor(img, 200, 650, 0x0000ff);
		assertColor(img, 100, 550, 0xffffff);
		assertColor(img, 400, 600, 0xbfbfbf);
		// C's left half (x 50-150) is black and its right half white.
		assertColor(img, 100, 200, 0x000000);
		assertColor(img, 200, 200, 0xffffff);
	}

	/** The color at a point given in PDF coordinates */
	private static void assertColor(BufferedImage img, int x, int y, int rgb) {
		// PDF y grows upward while raster rows grow downward: y 650 reads row 792 - 650 = 142.
		// Each channel may be off by up to 7 and still pass.
		Color c = new Color(img.getRGB(x, 792 - y)), e = new Color(rgb);
		assertTrue("at " + x + "," + y + ": " + c + " expected " + e, Math.abs(c.getRed() - e.getRed()) < 8 && Math.abs(c.getGreen() - e.getGreen()) < 8
				&& Math.abs(c.getBlue() - e.getBlue()) < 8);
	}

	/**
	 * The bytes go in through the raw output stream, so they are stored as given and the Filter
	 * entry says how to decode them. Width and Height are both set to size, so every image built
	 * here is square.
	 */
	private static COSStream image(PDDocument doc, byte[] data, String filter, int size) throws Exception {
		COSStream s = doc.getDocument().createCOSStream();
		try (OutputStream os = s.createRawOutputStream()) {
			os.write(data);
		}
		if (filter != null) {
			s.setItem(COSName.FILTER, COSName.getPDFName(filter));
			s.setItem(COSName.SUBTYPE, COSName.IMAGE);
			s.setInt(COSName.WIDTH, size);
			s.setInt(COSName.HEIGHT, size);
		}
		return s;
	}

	/**
	 * Takes the first ImageIO writer registered for jpeg2000 and casts its parameters to the JAI
	 * ImageIO J2K type, so that plugin must be the one found. Only the codestream is written,
	 * without file-format boxes, and lossless coding keeps the pixel values exact for the color
	 * checks.
	 */
	private static byte[] jpx(BufferedImage image) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
		J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
		param.setWriteCodeStreamOnly(true);
		param.setLossless(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		writer.dispose();
		return out.toByteArray();
	}

	/** A JBIG2 segment of page 1: number, type, no referred segments */
	private static byte[] segment(int number, int type, byte[] data) throws Exception {
		// Layout: 4-byte segment number, the type byte, a zero byte, a one byte, then the 4-byte
		// data length and the data, with DataOutputStream writing the ints big-endian.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(number);
		d.write(new byte[] { (byte) type, 0, 1 });
		d.writeInt(data.length);
		d.write(data);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p);
		return out.toByteArray();
	}

	/**
	 * The segments follow one another with nothing before them.
	 */
	private static byte[] jbig2(byte[]... segments) throws Exception {
		return concat(segments);
	}
}
