/*
 * Builds, edits, merges and converts documents through PdfDocument and PdfPage, saves them to
 * bytes, and checks the result by loading it with pdfbox: page count, boxes, rotation, extracted
 * text, outline targets, images, attachments and layers. The helpers save, text and pdfbox are
 * shared by the tests. pdfbox makes the source documents, with one A4 page per line and an outline
 * entry pointing at each page, and text extracts a single 1-based page.
 */
package com.solvalio.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextToPDFSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents built, edited, merged and converted through PdfDocument and PdfPage, saved and read
 * back by pdfbox and by the library.
 */
public class PdfDocumentSaveTest {
	/**
	 * A fresh folder per test for the image, text and attachment files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static byte[] save(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.writeDocument(out);
		return out.toByteArray();
	}

	static String text(PDDocument doc, int page) throws Exception {
		PDFTextStripper s = new PDFTextStripper();
		s.setStartPage(page);
		s.setEndPage(page);
		return s.getText(doc);
	}

	/** A pdfbox document whose pages show the given lines, with an outline entry per page. */
	public static byte[] pdfbox(String... lines) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			for (String line : lines) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
					// Each line is drawn in Helvetica 20 at 50, 700, so it is the first text on
					// its page.
					cs.newLineAtOffset(50, 700);
					cs.showText(line);
					cs.endText();
				}
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("to " + line);
				// Each outline item points at its own page, so after an append the test can follow
				// an entry to the copied page.
				item.setDestination(page);
				outline.addLast(item);
			}
			doc.getDocumentCatalog().setDocumentOutline(outline);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	@Test
	public void newDocumentDrawnThroughGraphicsAndPageCalls() throws Exception {
		PdfDocument doc = new PdfDocument();
		PdfPage page = doc.addPage(400, 300);
		Graphics2D g = page.createGraphics();
		g.setFont(new Font(Font.SERIF, Font.PLAIN, 18));
		g.setColor(new Color(0, 0, 255, 128));
		// Parentheses and a backslash must be escaped in a content string; the extraction below
		// checks that they come back unchanged.
		g.drawString("Graphics (text) \\ line", 20, 40);
		g.setStroke(new BasicStroke(2));
		g.drawRect(10, 60, 100, 50);
		g.clipRect(0, 0, 200, 200);
		g.rotate(0.3);
		g.fillOval(150, 100, 40, 40);
		g.dispose();
		page.drawText("Page text", new Font(Font.MONOSPACED, Font.BOLD, 12), Color.red, 20, 200, null);
		BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
		// One half-transparent pixel gives the image an alpha channel, which the saved page must
		// keep as an SMask.
		img.setRGB(1, 1, 0x80ff0000);
		page.drawImage(img, 250, 20, null, null, null);

		try (PDDocument pd = Loader.loadPDF(save(doc))) {
			assertEquals(1, pd.getNumberOfPages());
			assertEquals(400, pd.getPage(0).getMediaBox().getWidth(), 0.01);
			String text = text(pd, 1);
			assertTrue(text, text.contains("Graphics (text) \\ line"));
			assertTrue(text, text.contains("Page text"));
			// Takes the first XObject name on the page as the image.
			PDImageXObject image = (PDImageXObject) pd.getPage(0).getResources().getXObject(
					pd.getPage(0).getResources().getXObjectNames().iterator().next());
			assertEquals(8, image.getWidth());
			assertNotNull("alpha kept as a soft mask", image.getCOSObject().getDictionaryObject(
					org.apache.pdfbox.cos.COSName.SMASK));
		}
	}

	@Test
	public void appendMoveRemoveKeepPagesAndOutline() throws Exception {
		PdfDocument a = new PdfDocument(new ByteArrayInputStream(pdfbox("A1", "A2", "A3")), null);
		PdfDocument b = new PdfDocument(new ByteArrayInputStream(pdfbox("B1", "B2")), null);
		// Pages become A1 A2 A3 B1 B2; moving index 0 to 4 gives A2 A3 B1 B2 A1, removing index 1
		// gives A2 B1 B2 A1, and adding b's first page at 0 gives B1 A2 B1 B2 A1.
		a.appendDocument(b);
		a.movePage(0, 4);
		a.removePage(1);
		a.addPage(b.getPage(0), 0);
		// Index 1 is A2, which is why page 2 is the one checked for a rotation of 90.
		a.getPage(1).setRotation(90); // marks the document modified: the store is compacted
		try {
			// The refused move must leave five pages, as the count below shows.
			a.movePage(0, -1);
			fail("a move to -1 is refused before the page is taken out");
		} catch (PDFException expected) {
		}
		assertEquals(5, a.getPageCount());

		byte[] saved = save(a);
		String[] expected = { "B1", "A2", "B1", "B2", "A1" };
		try (PDDocument pd = Loader.loadPDF(saved)) {
			assertEquals(5, pd.getNumberOfPages());
			assertEquals(90, pd.getPage(1).getRotation());
			for (int i = 0; i < expected.length; i++) {
				assertTrue(text(pd, i + 1).replaceAll("\\s", "").startsWith(expected[i] + "Ex"));
			}
			// the appended outline leads to the copied pages
			PDOutlineItem item = pd.getDocumentCatalog().getDocumentOutline().getFirstChild().getNextSibling()
					.getNextSibling().getNextSibling();
			assertEquals("to B1", item.getTitle());
			// Its destination is the appended copy at index 2, not the B1 added at index 0.
			assertEquals(2, pd.getPages().indexOf(item.findDestinationPage(pd)));
		}
		PdfDocument again = new PdfDocument(new ByteArrayInputStream(saved), null);
		assertEquals(5, again.getPageCount());
		// Reopening the saved bytes with the library gives page 4, B2, with its A4 width of 595.
		assertEquals(595, (int) again.getPage(3).getMediaBox().getWidth());
	}

	@Test
	public void usageRightsDocumentIsSavedAsAnIncrementalUpdate() throws Exception {
		byte[] original;
		try (PDDocument pd = Loader.loadPDF(pdfbox("R1"))) {
			org.apache.pdfbox.cos.COSDictionary perms = new org.apache.pdfbox.cos.COSDictionary();
			perms.setItem("UR3", new org.apache.pdfbox.cos.COSDictionary());
			// An empty UR3 entry under Perms in the catalog; with it present, the library appends
			// its changes instead of rewriting the file.
			pd.getDocumentCatalog().getCOSObject().setItem("Perms", perms);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pd.save(out);
			original = out.toByteArray();
		}
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(original), null);
		doc.addPage(100, 100).drawText("added", new Font(Font.SANS_SERIF, Font.PLAIN, 10), Color.black, 5, 50, null);
		byte[] saved = save(doc);
		// The saved file starts with every byte of the original, so the new page is in an appended
		// update.
		assertArrayEquals(original, java.util.Arrays.copyOf(saved, original.length));
		try (PDDocument pd = Loader.loadPDF(saved)) {
			assertEquals(2, pd.getNumberOfPages());
			assertTrue(text(pd, 2).startsWith("added"));
		}
	}

	@Test
	public void imagesAndTextConvertToPages() throws Exception {
		BufferedImage rgb = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(3, 3, 0x00ff00);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(rgb, "jpeg", jpeg);
		File png = tmp.newFile("p.png");
		ImageIO.write(rgb, "png", png);
		File txt = tmp.newFile("t.txt");
		// The form feed starts a new page, so the text file gives two pages.
		Files.write(txt.toPath(), "first line\nsecond line\fnext page".getBytes(StandardCharsets.UTF_8));

		PdfDocument doc = PdfDocument.fromTextFile(txt.getPath(), new java.awt.print.PageFormat());
		doc.addJpegImage(new ByteArrayInputStream(jpeg.toByteArray()));
		// Two text pages, the JPEG page, the PNG page and one more text page make the five checked
		// below.
		doc.addPngFile(png.getPath(), 144);
		doc.addTextPages(new ByteArrayInputStream("settings text".getBytes()), new TextToPDFSettings());

		try (PDDocument pd = Loader.loadPDF(save(doc))) {
			assertEquals(5, pd.getNumberOfPages());
			assertTrue(text(pd, 1).contains("second line"));
			assertTrue(text(pd, 2).contains("next page"));
			PDPage jp = pd.getPage(2);
			// The JPEG page is 30 points wide for its 30 pixels, and its stream holds the JPEG
			// bytes unchanged.
			assertEquals(30, jp.getMediaBox().getWidth(), 0.01);
			PDImageXObject image = (PDImageXObject) jp.getResources().getXObject(
					jp.getResources().getXObjectNames().iterator().next());
			assertEquals("jpg", image.getSuffix());
			assertArrayEquals(jpeg.toByteArray(), image.getCOSObject().createRawInputStream().readAllBytes());
			// The PNG at 144 dpi is 30 * 72 / 144 = 15 points wide, and its green pixel at 3, 3
			// comes back exactly.
			assertEquals(15, pd.getPage(3).getMediaBox().getWidth(), 0.01);
			assertEquals(0x00ff00, pd.getPage(3).getResources().getXObject(
					pd.getPage(3).getResources().getXObjectNames().iterator().next()) instanceof PDImageXObject
					? ((PDImageXObject) pd.getPage(3).getResources().getXObject(
							pd.getPage(3).getResources().getXObjectNames().iterator().next())).getImage().getRGB(3, 3) & 0xffffff
					: -1);
			assertTrue(text(pd, 5).contains("settings text"));
		}
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 40; i++)
			lines.append("line ").append(i).append('\n');
		PdfDocument single = new PdfDocument();
		single.addTextPages(new ByteArrayInputStream(lines.toString().getBytes()), new TextToPDFSettings());
		assertEquals("single spaced, 40 lines fit one page", 1, single.getPageCount());
	}

	@Test
	public void attachmentsAndLayersAndCompactWriterSave() throws Exception {
		PdfDocument doc = new PdfDocument();
		PdfPage page = doc.addPage(200, 200);
		File f = tmp.newFile("note.txt");
		Files.write(f.toPath(), "attached".getBytes());
		java.util.List<Object> added = new java.util.ArrayList<Object>();
		// The listener records the object of each event, so added holds both embedded files in
		// order.
		doc.addDocumentListener(e -> added.add(e.getObject()));
		assertTrue(doc.addEmbeddedFile(f));
		assertTrue(doc.addEmbeddedFile(f));
		// Removing the second copy leaves a single note.txt with its content.
		assertTrue(doc.removeEmbeddedFile((IEmbeddedFile) added.get(1)));
		// Text drawn through this graphics is tied to the layer Notes, whose group the catalog
		// must list.
		Graphics2D g = page.createLayerGraphics(doc.addLayer("Notes", 1));
		g.drawString("in layer", 10, 50);

		try (PDDocument pd = Loader.loadPDF(save(doc))) {
			assertTrue(text(pd, 1).startsWith("in layer"));
			assertEquals(1, pd.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().size());
			assertEquals("attached", new String(pd.getDocumentCatalog().getNames().getEmbeddedFiles().getNames()
					.get("note.txt").getEmbeddedFile().toByteArray()));
			assertTrue(pd.getDocumentCatalog().getOCProperties().hasGroup("Notes"));
		}

		ByteArrayOutputStream compact = new ByteArrayOutputStream();
		// writeToStream writes object streams, seen as /ObjStm in the bytes, and the result still
		// loads with the same text.
		doc.writeToStream(compact);
		assertTrue(new String(compact.toByteArray(), StandardCharsets.ISO_8859_1).contains("/ObjStm"));
		try (PDDocument pd = Loader.loadPDF(compact.toByteArray())) {
			assertTrue(text(pd, 1).startsWith("in layer"));
		}
	}

	@Test
	public void aDrawnPageKeepsANameThatIsRenamedInAnotherCategory() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument pd = new PDDocument()) {
			pd.addPage(new PDPage(PDRectangle.A4));
			try (PDPageContentStream cs = new PDPageContentStream(pd, pd.getPage(0))) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
				cs.showText("Target");
				cs.endText();
			}
			// the source page names its font and its form F1, and the target's font is F1 too
			PDPage source = new PDPage(PDRectangle.A4);
			pd.addPage(source);
			PDFormXObject form = new PDFormXObject(pd);
			form.setBBox(new PDRectangle(100, 80));
			try (org.apache.pdfbox.pdmodel.PDFormContentStream fs = new org.apache.pdfbox.pdmodel.PDFormContentStream(form)) {
				fs.setNonStrokingColor(Color.red);
				fs.addRect(0, 0, 100, 80);
				fs.fill();
			}
			PDResources res = new PDResources();
			// Both entries are named F1, one under Font and one under XObject, so only the font
			// name clashes with the target page's font.
			res.put(COSName.getPDFName("F1"), new PDType1Font(Standard14Fonts.FontName.COURIER));
			res.put(COSName.getPDFName("F1"), form);
			source.setResources(res);
			PDStream content = new PDStream(pd);
			try (java.io.OutputStream o = content.createOutputStream()) {
				// The source content uses both names: Tf selects the font F1, and Do draws the
				// form F1 at 300, 300.
				o.write("BT /F1 20 Tf 50 600 Td (Source) Tj ET q 1 0 0 1 300 300 cm /F1 Do Q".getBytes(StandardCharsets.ISO_8859_1));
			}
			source.setContents(content);
			pd.save(out);
		}
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null);
		doc.getPage(0).drawPage(doc.getPage(1), 0, 0, 1, 1);
		try (PDDocument pd = Loader.loadPDF(save(doc))) {
			assertTrue(text(pd, 1).contains("Source"));
			// The form covers 300 to 400 across and 300 to 380 up; rendered at 72 dpi, pixel row
			// 842 - 340 is page y 340, inside it, so red shows the form is still found under F1
			// after drawPage.
			assertEquals(Color.red, new Color(new PDFRenderer(pd).renderImage(0).getRGB(350, 842 - 340)));
		}
	}
}
