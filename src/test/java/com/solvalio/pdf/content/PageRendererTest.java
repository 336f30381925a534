/*
 * Parses content streams with PageRenderer into operator objects and applies them to a 100 by 100
 * image flipped to PDF y-up, then checks colors at points given in PDF coordinates. Each test
 * fills the shared resources dictionary through resource before calling parse or draw, since the
 * renderer resolves names against it. The dict, stream and obj helpers turn plain Java values into
 * PDF objects. The cases cover the tokenizer, writing operators back, paths, clipping,
 * transparency, color spaces, images, shadings, patterns, forms and optional content.
 */
package com.solvalio.pdf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.solvalio.pdf.content.operators.PdfOperator;
import com.solvalio.pdf.content.operators.ShowTextArrayOperator;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.ContentSource;

/**
 * The content parser and the operators it makes, drawn into a 100 x 100 image (PDF y up)
 */
public class PageRendererTest {
	private final DocumentContext document = new DocumentContext();
	private final PdfDictionary resources = new PdfDictionary();

	private Vector parse(String content) throws Exception {
		PageRenderer r = new PageRenderer(document.createResourceContext(null, resources), document);
		r.parse(new ContentSource(content.getBytes(StandardCharsets.ISO_8859_1)));
		return r.getOperators();
	}

	private BufferedImage draw(String content) throws Exception {
		Vector ops = parse(content);
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 100);
		// Page y becomes row 100 - y, so the origin is the bottom left corner.
		g.transform(new AffineTransform(1, 0, 0, -1, 0, 100));
		RenderContext rc = new RenderContext(g);
		rc.reset();
		// Operators run in parse order against one context, so q and Q pairs and color changes
		// carry over from one operator to the next.
		for (int i = 0; i < ops.size(); i++)
			((PdfOperator) ops.get(i)).apply(rc);
		return img;
	}

	/** The color at a point given in PDF coordinates */
	private static void assertColor(BufferedImage img, int x, int y, int rgb) {
		// Row 99 - y matches the flip in draw; each channel may differ by up to 23 levels.
		Color c = new Color(img.getRGB(x, 99 - y));
		Color e = new Color(rgb);
		assertTrue("at " + x + "," + y + ": " + c + " expected " + e, Math.abs(c.getRed() - e.getRed()) < 24 && Math.abs(c.getGreen() - e.getGreen()) < 24
				&& Math.abs(c.getBlue() - e.getBlue()) < 24);
	}

	private void resource(String category, String name, PdfObject value) {
		PdfDictionary d = (PdfDictionary) resources.getRaw(category);
		if (d == null)
			resources.put(category, d = new PdfDictionary());
		d.put(name, value);
	}

	private static PdfStream stream(byte[] data, Object... entries) {
		PdfStream s = new PdfStream();
		s.setData(data);
		for (int i = 0; i < entries.length; i += 2)
			s.put((String) entries[i], obj(entries[i + 1]));
		return s;
	}

	private static PdfDictionary dict(Object... entries) {
		PdfDictionary d = new PdfDictionary();
		for (int i = 0; i < entries.length; i += 2)
			d.put((String) entries[i], obj(entries[i + 1]));
		return d;
	}

	/** Strings starting with / are names, numbers are numbers, Object[] arrays */
	private static PdfObject obj(Object o) {
		if (o instanceof PdfObject)
			return (PdfObject) o;
		if (o instanceof String)
			return ((String) o).startsWith("/") ? new PdfName(((String) o).substring(1)) : new PdfString((String) o);
		// Integers stay integer PdfNumbers, other numbers become doubles and byte arrays hex
		// strings; anything else must be an Object[] or the cast fails.
		if (o instanceof Integer)
			return new PdfNumber((Integer) o);
		if (o instanceof Number)
			return new PdfNumber(((Number) o).doubleValue());
		if (o instanceof byte[])
			return new PdfString((byte[]) o, PdfString.HEX);
		OperandArray a = new OperandArray();
		for (Object e : (Object[]) o)
			a.add(obj(e));
		return a;
	}

	@Test
	public void tokenizerReadsEveryKindOfOperand() throws Exception {
		// The literal string has escaped parentheses, the octal \101, a backslash-newline that
		// joins lines and a balanced (c); the hex string ignores spaces and pads its odd last
		// digit with 0; -.5, 1. and --2 are numbers; #20 in a name is a space.
		Vector ops = parse("% comment\nBT [(a\\(b\\)\\101\\\n(c)) -.5 <41 42 4> 1. --2] TJ 3 4 (x) Tj ET /Tag <</K [1 2] /N /A#20B>> BDC EMC");
		OperandArray tj = ((ShowTextArrayOperator) ops.get(1)).getOperands();
		assertEquals("a(b)A(c)", new String(((PdfString) tj.get(0)).getBytes(), StandardCharsets.ISO_8859_1));
		assertEquals(-0.5, tj.get(1).getDouble(), 0);
		assertEquals("AB@", new String(((PdfString) tj.get(2)).getBytes(), StandardCharsets.ISO_8859_1));
		assertEquals(1, tj.get(3).getDouble(), 0);
		assertEquals(-2, tj.get(4).getDouble(), 0);
		// Tj takes its last operand; extra operands before it are dropped
		assertEquals("x", ((PdfString) ((ShowTextArrayOperator) ops.get(2)).getOperands().get(0)).getString());
		PdfDictionary props = (PdfDictionary) ((com.solvalio.pdf.content.operators.MarkedContentOperator) ops.get(4)).getProperties();
		assertEquals("A B", ((PdfName) props.get("N")).getName());
		// Tj comes back as a TJ operator, so both text operators report TJ.
		String[] names = { "BT", "TJ", "TJ", "ET", "BDC", "EMC" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((PdfOperator) ops.get(i)).getOperator());
	}

	@Test
	public void operatorsWriteBackToTheSameDrawing() throws Exception {
		PdfDictionary font = dict("Type", "/Font", "Subtype", "/Type1", "BaseFont", "/Helvetica");
		resource("Font", "F1", font);
		resource("ExtGState", "GS", dict("LW", 3, "ca", 0.6));
		resource("ColorSpace", "CS0", obj(new Object[] { "/ICCBased", stream(ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_sRGB).getData(), "N", 3) }));
		String content = "q 1 0 0 1 5 5 cm 2 w 1 J 1 j 4 M [4 2] 0 d /GS gs 0.5 g 1 0 0 RG 0 0 m 60 60 l 80 0 60 60 20 20 c h B "
				+ "/CS0 cs 0 0 1 sc 30 0 20 20 re W* n 0 0 90 90 re f Q BT /F1 20 Tf 1 0 0 1 5 70 Tm 1 Tc 2 Tw 90 Tz 14 TL 2 Ts (a b) Tj "
				+ "[(c) -200 (d)] TJ T* (e) ' 1 2 (f) \" 0 -20 TD (g) Tj ET /Tx BMC EMC /P <</MCID 0>> BDC EMC";
		Vector ops = parse(content);
		com.solvalio.pdf.objects.ContentWriter writer = new com.solvalio.pdf.objects.ContentWriter();
		// Each operator writes itself with its operands; reparsing the result must give the same
		// operators in order and draw the same pixels.
		for (int i = 0; i < ops.size(); i++)
			((PdfOperator) ops.get(i)).write(writer);
		String written = new String(writer.toByteArray(), StandardCharsets.ISO_8859_1);
		Vector again = parse(written);
		assertEquals(written, ops.size(), again.size());
		for (int i = 0; i < ops.size(); i++)
			assertEquals(((PdfOperator) ops.get(i)).getOperator(), ((PdfOperator) again.get(i)).getOperator());
		BufferedImage a = draw(content), b = draw(written);
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 100; x++)
				assertEquals(x + "," + y + " of\n" + written, a.getRGB(x, y), b.getRGB(x, y));
	}

	@Test
	public void unknownAndIncompleteOperatorsAreSkipped() throws Exception {
		// 5 re lacks three operands, and foo and bar are unknown; these are dropped, and the red
		// square from 0 to 50 is still drawn.
		BufferedImage img = draw("1 0 0 rg 5 re f foo 1 2 3 bar 0 0 50 50 re f");
		assertColor(img, 10, 10, 0xff0000);
		assertEquals(2, parse("1 0 0 rg 5 re f foo 0 0 50 50 re f").size());
	}

	@Test
	public void pathsPaintingAndClipping() throws Exception {
		// nonzero fills a square drawn twice in the same direction; even-odd leaves it empty
		BufferedImage img = draw("0 0 1 rg 0 0 40 40 m 40 0 l 40 40 l 0 40 l h 10 10 m 30 10 l 30 30 l 10 30 l h f "
				+ "60 0 m 100 0 l 100 40 l 60 40 l h 70 10 m 90 10 l 90 30 l 70 30 l h f* "
				// stroke with a dash: paint at the dash, none in the gap
				+ "1 0 0 RG 4 w [10 10] 0 d 0 60 m 100 60 l S "
				// a clip set by W applies to what follows n, and q/Q restores color, clip and CTM
				+ "q 0 80 20 20 re W n 0 1 0 rg 1 0 0 1 0 70 cm 0 0 100 30 re f Q 0 80 m 100 80 l 100 82 l 0 82 l f");
		// The nonzero rule fills the inner square at 20, 20, even-odd leaves the inner square at
		// 80, 20 white, and the ring at 65, 5 is blue.
		assertColor(img, 20, 20, 0x0000ff);
		assertColor(img, 80, 20, 0xffffff);
		assertColor(img, 65, 5, 0x0000ff);
		// The dash [10 10] 0 paints x 0 to 10 and leaves 10 to 20 empty.
		assertColor(img, 5, 60, 0xff0000);
		assertColor(img, 15, 60, 0xffffff);
		// Green is clipped to 0 to 20 across and 80 to 100 up; after Q the clip is gone, and the
		// blue set before q fills the strip at y 80 to 82.
		assertColor(img, 10, 90, 0x00ff00);
		assertColor(img, 50, 90, 0xffffff);
		assertColor(img, 50, 81, 0x0000ff);
		// 's' closes the path before stroking; 'b*' closes, fills even-odd and strokes
		img = draw("0 g 2 w 10 10 m 90 10 l 90 90 l s 1 0 0 rg 0 0 1 RG 20 20 m 40 20 l 40 40 l b*");
		// s closes the path back to 10, 10, and that closing diagonal passes through 50, 50.
		assertColor(img, 50, 50, 0x000000);
		assertColor(img, 35, 25, 0xff0000);
	}

	@Test
	public void transparencyAndBlendModes() throws Exception {
		resource("ExtGState", "Half", dict("ca", 0.5, "CA", 0.5));
		resource("ExtGState", "Mul", dict("BM", "/Multiply"));
		BufferedImage img = draw("q /Half gs 0 0 1 rg 0 0 50 50 re f Q 0 0 1 rg 50 0 50 50 re f "
				+ "1 1 0 rg 0 50 100 50 re f /Mul gs 0 1 1 rg 50 50 50 50 re f");
		// Half-opaque blue over white gives about 128 in red and green, 0x8080ff; after Q the
		// second blue square is opaque.
		assertColor(img, 25, 25, 0x8080ff);
		assertColor(img, 75, 25, 0x0000ff);
		assertColor(img, 25, 75, 0xffff00);
		// Multiply takes the product per channel: yellow 1 1 0 times cyan 0 1 1 is green 0 1 0.
		assertColor(img, 75, 75, 0x00ff00);
	}

	@Test
	public void softMasksAndTransparencyGroups() throws Exception {
		// The mask group paints white only on the left half, so its luminosity lets the red
		// through there and hides it on the right.
		PdfStream maskGroup = stream("1 g 0 0 50 100 re f".getBytes(), "Subtype", "/Form", "BBox", new Object[] { 0, 0, 100, 100 }, "Group",
				dict("S", "/Transparency", "CS", "/DeviceGray"));
		resource("ExtGState", "Mask", dict("SMask", dict("S", "/Luminosity", "G", maskGroup)));
		resource("ExtGState", "Half", dict("ca", 0.5));
		resource("XObject", "G", stream("0 0 1 rg 0 0 60 40 re f 40 0 60 40 re f".getBytes(), "Subtype", "/Form", "BBox",
				new Object[] { 0, 0, 100, 100 }, "Group", dict("S", "/Transparency")));
		BufferedImage img = draw("q /Mask gs 1 0 0 rg 0 50 100 50 re f Q q /Half gs /G Do Q");
		assertColor(img, 25, 75, 0xff0000);
		assertColor(img, 75, 75, 0xffffff);
		// the group is put on the page as a whole: where its shapes overlap it is no darker
		assertColor(img, 20, 20, 0x8080ff);
		assertColor(img, 50, 20, 0x8080ff);
	}

	@Test
	public void colorSpaces() throws Exception {
		// Indexed with hival 1: index 0 is red, and index 1, chosen by 1 sc, is green.
		resource("ColorSpace", "Ix", obj(new Object[] { "/Indexed", "/DeviceRGB", 1, new byte[] { (byte) 255, 0, 0, 0, (byte) 255, 0 } }));
		// At tint 1 the type 2 function gives C1, CMYK 0 1 0 0, which is magenta.
		PdfDictionary tint = dict("FunctionType", 2, "Domain", new Object[] { 0, 1 }, "C0", new Object[] { 0, 0, 0, 0 }, "C1",
				new Object[] { 0, 1, 0, 0 }, "N", 1);
		resource("ColorSpace", "Sep", obj(new Object[] { "/Separation", "/Magenta", "/DeviceCMYK", tint }));
		// With inputs 0.3 and 1 the stack runs 0.3 1, exch 1 0.3, pop 1, 0 gives 1 0, exch 0 1, 0
		// gives 0 1 0: green.
		PdfStream calc = stream("{ exch pop 0 exch 0 }".getBytes(), "FunctionType", 4, "Domain", new Object[] { 0, 1, 0, 1 }, "Range",
				new Object[] { 0, 1, 0, 1, 0, 1 });
		resource("ColorSpace", "N", obj(new Object[] { "/DeviceN", new Object[] { "/A", "/B" }, "/DeviceRGB", calc }));
		resource("ColorSpace", "Icc", obj(new Object[] { "/ICCBased", stream(ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_sRGB).getData(), "N", 3) }));
		resource("ColorSpace", "Lab", obj(new Object[] { "/Lab", dict("WhitePoint", new Object[] { 0.9505, 1, 1.089 }) }));
		BufferedImage img = draw("/Ix cs 1 sc 0 0 20 20 re f /Sep cs 1 scn 20 0 20 20 re f /N cs 0.3 1 scn 40 0 20 20 re f "
				+ "/Icc cs 0 0 1 sc 60 0 20 20 re f /Lab cs 100 0 0 sc 80 0 20 20 re f /Sep CS 4 w 0 50 m 100 50 l S 0 0 0 1 k 0 80 20 20 re f");
		assertColor(img, 10, 10, 0x00ff00);
		assertColor(img, 30, 10, 0xff00ff);
		assertColor(img, 50, 10, 0x00ff00);
		assertColor(img, 70, 10, 0x0000ff);
		assertColor(img, 90, 10, 0xffffff);
		// CS sets the initial color of a Separation space: full tint
		assertColor(img, 50, 50, 0xff00ff);
		assertColor(img, 10, 90, 0x000000);
	}

	@Test
	public void imagesSamplesDecodeAndMasks() throws Exception {
		// 2 x 2 RGB at 16 bits, red green / blue white
		byte[] rgb16 = { -1, -1, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1 };
		resource("XObject", "Rgb", stream(rgb16, "Subtype", "/Image", "Width", 2, "Height", 2, "ColorSpace", "/DeviceRGB", "BitsPerComponent", 16));
		// 4-bit gray with an inverted Decode and a soft mask hiding the right column
		PdfStream smask = stream(new byte[] { -1, 0 }, "Subtype", "/Image", "Width", 2, "Height", 1, "ColorSpace", "/DeviceGray",
				"BitsPerComponent", 8);
		// The 4-bit byte 0xf0 holds the samples 15 and 0; Decode [1 0] turns 15 into black and 0
		// into white, and the SMask bytes 255 and 0 hide the right one.
		resource("XObject", "Gray", stream(new byte[] { (byte) 0xf0 }, "Subtype", "/Image", "Width", 2, "Height", 1, "ColorSpace", "/DeviceGray",
				"BitsPerComponent", 4, "Decode", new Object[] { 1, 0 }, "SMask", smask));
		// a color key mask makes the index 1 samples of a 2-bit indexed image transparent
		resource("XObject", "Key", stream(new byte[] { 0x10 }, "Subtype", "/Image", "Width", 2, "Height", 1, "ColorSpace",
				new Object[] { "/Indexed", "/DeviceRGB", 1, new byte[] { 0, 0, (byte) 255, 0, 0, 0 } }, "BitsPerComponent", 2, "Mask",
				new Object[] { 1, 1 }));
		// An orange 8 by 8 JPEG kept in its DCT-coded form; Color.orange is 255, 200, 0, hence
		// 0xffc800.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		BufferedImage src = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.orange);
		g.fillRect(0, 0, 8, 8);
		ImageIO.write(src, "jpeg", jpeg);
		PdfStream dct = stream(jpeg.toByteArray(), "Subtype", "/Image", "Width", 8, "Height", 8, "ColorSpace", "/DeviceRGB", "BitsPerComponent", 8);
		dct.put("Filter", new PdfName("DCTDecode"));
		resource("XObject", "Jpeg", dct);
		// Each image fills the unit square mapped by its cm with the first row on top, so Rgb's
		// red and green lie at y 20 to 40.
		BufferedImage img = draw("q 40 0 0 40 0 0 cm /Rgb Do Q q 40 0 0 20 50 0 cm /Gray Do Q q 40 0 0 20 50 30 cm /Key Do Q "
				+ "q 20 0 0 20 0 60 cm /Jpeg Do Q "
				// an inline stencil mask (ImageMask, 1 bit) paints the fill color where its bits are 0
				+ "0 1 0 rg q 40 0 0 20 50 70 cm BI /W 2 /H 1 /IM true /BPC 1 ID @ EI Q");
		assertColor(img, 10, 30, 0xff0000);
		assertColor(img, 30, 30, 0x00ff00);
		assertColor(img, 10, 10, 0x0000ff);
		assertColor(img, 30, 10, 0xffffff);
		assertColor(img, 60, 10, 0x000000);
		assertColor(img, 80, 10, 0xffffff);
		assertColor(img, 60, 40, 0x0000ff);
		assertColor(img, 80, 40, 0xffffff);
		assertColor(img, 10, 70, 0xffc800);
		// The inline byte @ is 0x40, bits 0 then 1 for the two samples, so only the left half is
		// painted green.
		assertColor(img, 60, 80, 0x00ff00);
		assertColor(img, 80, 80, 0xffffff);
	}

	@Test
	public void ccittFaxImages() throws Exception {
		BufferedImage bw = new BufferedImage(16, 2, BufferedImage.TYPE_BYTE_BINARY);
		// The graphics' default color is white, so this fills the right half white and the left
		// half stays black.
		bw.createGraphics().fillRect(8, 0, 8, 2);
		byte[] raw;
		org.apache.pdfbox.cos.COSDictionary parms;
		try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
			// pdfbox encodes the image, and its K and BlackIs1 are copied so that both the stream
			// and the inline image decode the way they were encoded.
			org.apache.pdfbox.cos.COSStream cos = org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory.createFromImage(doc, bw).getCOSObject();
			raw = cos.createRawInputStream().readAllBytes();
			parms = (org.apache.pdfbox.cos.COSDictionary) cos.getDictionaryObject(org.apache.pdfbox.cos.COSName.DECODE_PARMS);
		}
		PdfStream image = stream(raw, "Subtype", "/Image", "Width", 16, "Height", 2, "ColorSpace", "/DeviceGray", "BitsPerComponent", 1,
				"DecodeParms", dict("K", parms.getInt("K"), "Columns", 16, "Rows", 2, "BlackIs1", new com.solvalio.pdf.objects.PdfBoolean(parms.getBoolean("BlackIs1", false))));
		image.put("Filter", new PdfName("CCITTFaxDecode"));
		resource("XObject", "Fax", image);
		// The inline copy uses the abbreviations G, CCF and DP and puts the raw bytes in the
		// content as ISO-8859-1, one char per byte.
		BufferedImage img = draw("q 100 0 0 50 0 0 cm /Fax Do Q q 100 0 0 50 0 50 cm BI /W 16 /H 2 /CS /G /BPC 1 /F /CCF /DP <</K " + parms.getInt("K")
				+ " /Columns 16 /Rows 2 /BlackIs1 " + parms.getBoolean("BlackIs1", false) + ">> ID " + new String(raw, StandardCharsets.ISO_8859_1) + " EI Q");
		assertColor(img, 25, 25, 0x000000);
		assertColor(img, 75, 25, 0xffffff);
		assertColor(img, 25, 75, 0x000000);
		assertColor(img, 75, 75, 0xffffff);
	}

	@Test
	public void inlineImageDataMayHoldEI() throws Exception {
		// 3 RGB bytes "EI " before the real end: the length of unfiltered data finds the end
		BufferedImage img = draw("q 100 0 0 100 0 0 cm BI /W 1 /H 1 /CS /RGB /BPC 8 ID EI  EI Q 0 0 1 rg 0 0 10 10 re f "
				// filtered data ends at the first EI between white space
				+ "q 50 0 0 10 50 90 cm BI /W 2 /H 1 /CS /G /BPC 8 /F /AHx ID 00FF> EI Q");
		assertColor(img, 50, 50, 0x454920);
		assertColor(img, 5, 5, 0x0000ff);
		// The AHx data 00 and FF, ended by >, give a black left half and a white right half.
		assertColor(img, 60, 95, 0x000000);
		assertColor(img, 90, 95, 0xffffff);
	}

	@Test
	public void shadingsAndPatterns() throws Exception {
		PdfDictionary redToBlue = dict("FunctionType", 2, "Domain", new Object[] { 0, 1 }, "C0", new Object[] { 1, 0, 0 }, "C1", new Object[] { 0, 0, 1 }, "N", 1);
		resource("Shading", "Ax", dict("ShadingType", 2, "ColorSpace", "/DeviceRGB", "Coords", new Object[] { 0, 0, 50, 0 }, "Function", redToBlue,
				"Extend", new Object[] { new com.solvalio.pdf.objects.PdfBoolean(false), new com.solvalio.pdf.objects.PdfBoolean(true) }));
		resource("Shading", "Rad", dict("ShadingType", 3, "ColorSpace", "/DeviceRGB", "Coords", new Object[] { 75, 75, 0, 75, 75, 20 }, "Function",
				redToBlue));
		PdfStream f = stream("{ add 2 div dup 0 }".getBytes(), "FunctionType", 4, "Domain", new Object[] { 0, 1, 0, 1 }, "Range",
				new Object[] { 0, 1, 0, 1, 0, 1 });
		resource("Shading", "Fn", dict("ShadingType", 1, "ColorSpace", "/DeviceRGB", "Matrix", new Object[] { 50, 0, 0, 50, 0, 50 }, "Function", f));
		// a 4 x 4 tiling cell with a 2 x 2 square; the uncolored one takes its color from scn
		PdfStream cell = stream("0 0 2 2 re f".getBytes(), "PatternType", 1, "PaintType", 2, "TilingType", 1, "BBox", new Object[] { 0, 0, 4, 4 },
				"XStep", 4, "YStep", 4, "Resources", new PdfDictionary());
		resource("Pattern", "Dots", cell);
		resource("Pattern", "Grad", dict("PatternType", 2, "Shading", resources.get("Shading") != null ? ((PdfDictionary) resources.get("Shading")).get("Ax") : null));
		resource("ColorSpace", "P", obj(new Object[] { "/Pattern", "/DeviceRGB" }));
		BufferedImage img = draw("q 0 0 100 25 re W n /Ax sh Q q 50 50 50 50 re W n /Rad sh Q q 0 50 50 50 re W n /Fn sh Q "
				+ "/P cs 0 1 0 /Dots scn 0 25 48 20 re f /Pattern cs /Grad scn 50 25 50 20 re f");
		// The axial runs from x 0 to 50: at x 25 it is about halfway, 0x800080, and Extend true at
		// the end keeps blue at x 90.
		assertColor(img, 1, 10, 0xfe0000);
		assertColor(img, 25, 10, 0x800080);
		assertColor(img, 90, 10, 0x0000ff);
		assertColor(img, 75, 75, 0xff0000);
		// The radial runs from radius 0 to 20: pixel 89 is 14.5 from the center, so t is 0.725,
		// giving red 70 and blue 185; 98, 98 lies beyond 20 and, without Extend, stays white.
		assertColor(img, 89, 75, 0x4600b9);
		assertColor(img, 98, 98, 0xffffff);
		// The Matrix maps the domain onto 0 to 50 across and 50 to 100 up; at 45, 95 both inputs
		// are 0.9, so (x + y) / 2 is 0.9 in red and green, 0xe6.
		assertColor(img, 45, 95, 0xe6e600);
		// Cells repeat every 4 units from the origin with the square on 0 to 2: y 29 is 1 into a
		// cell and painted green, while 3, 31 falls outside the square.
		assertColor(img, 1, 29, 0x00ff00);
		assertColor(img, 3, 31, 0xffffff);
		// Grad uses the same Ax shading, so at x 75, past its end, it is blue.
		assertColor(img, 75, 30, 0x0000ff);
	}

	@Test
	public void formsAndOptionalContent() throws Exception {
		PdfStream inner = stream("0 0 1 rg 0 0 100 100 re f".getBytes(), "Subtype", "/Form", "BBox", new Object[] { 0, 0, 10, 10 });
		// Matrix 2 0 0 2 10 10 puts the 20 unit BBox on 10 to 50 of the page, and the inner form's
		// 10 unit BBox on 10 to 30.
		PdfStream outer = stream("1 0 0 rg 0 0 100 100 re f /In Do /Self Do".getBytes(), "Subtype", "/Form", "BBox", new Object[] { 0, 0, 20, 20 },
				"Matrix", new Object[] { 2, 0, 0, 2, 10, 10 }, "Resources", dict("XObject", dict("In", inner)));
		((PdfDictionary) ((PdfDictionary) outer.get("Resources")).get("XObject")).put("Self", outer);
		// The form lists itself as Self, so drawing it finishes only if the renderer does not draw
		// it into itself without end.
		resource("XObject", "Fm", outer);
		PdfDictionary layer = dict("Type", "/OCG", "Name", "Hidden");
		// The group is hidden in the shared document, so both the BDC /OC span and the form Off,
		// which has OC, are left out.
		document.getOptionalContent().getGroup(layer).setVisible(false);
		resource("Properties", "L", layer);
		resource("XObject", "Off", stream("0 g 0 0 100 100 re f".getBytes(), "Subtype", "/Form", "BBox", new Object[] { 0, 0, 100, 100 }, "OC", layer));
		BufferedImage img = draw("/Fm Do 0 1 0 rg /OC /L BDC 60 60 40 40 re f EMC 90 90 10 10 re f /Off Do");
		assertColor(img, 20, 20, 0x0000ff);
		assertColor(img, 40, 40, 0xff0000);
		// 55, 55 lies outside the outer BBox, so the red fill is clipped there, and the hidden
		// green does not reach it.
		assertColor(img, 55, 55, 0xffffff);
		assertColor(img, 70, 70, 0xffffff);
		assertColor(img, 95, 95, 0x00ff00);
	}
}
