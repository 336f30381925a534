/*
 * Saves documents linearized through the library and checks each file three ways: its first object
 * must be a /Linearized dictionary whose numbers match the file, pdfbox must read the same pages,
 * and qpdf's --check-linearization must report no errors. One test builds new three-page
 * documents, plain and password-protected; the other reopens a pdfbox file with an inherited
 * MediaBox, an outline shown on opening and an image shared by two pages. Files come from
 * PdfDocumentSaveTest.save, and the qpdf step skips the test rather than failing it where qpdf is
 * not installed.
 */
package com.solvalio.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfDocumentSaveTest;
import com.solvalio.pdf.PDFPermissions;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PageMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents saved linearized start with the linearization dictionary, open in the library and in
 * pdfbox with the same pages, and pass qpdf's linearization check when qpdf is installed.
 */
public class LinearizedWriteTest {
	/**
	 * Group 1 is /L, the file length; group 2 is /O, the first page's object number; group 3 is
	 * /N, the page count. The header must be the version line and one comment line, then the first
	 * object.
	 */
	private static final Pattern LINEARIZED = Pattern.compile(
			"%PDF-1\\.\\d\n%[^\n]*\n\\d+ 0 obj\n<</Linearized 1/L (\\d+)/H\\[\\d+ \\d+\\]/O (\\d+)/E \\d+/N (\\d+)/T \\d+>>");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Matcher linearization(byte[] file) {
		// Only the first 1024 bytes are searched, so the file must be at least that long;
		// ISO-8859-1 maps each byte to one char, so binary bytes in the comment line cannot break
		// decoding.
		Matcher m = LINEARIZED.matcher(new String(file, 0, 1024, StandardCharsets.ISO_8859_1));
		// lookingAt anchors the match at the start without requiring it to consume all the text.
		assertTrue("linearization dictionary first", m.lookingAt());
		// /L must equal the number of bytes written.
		assertEquals(file.length, Long.parseLong(m.group(1)));
		return m;
	}

	/** Runs qpdf --check-linearization, or skips the test when qpdf is not on the PATH. */
	void qpdfCheck(byte[] file, String password) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), file);
		Process p;
		try {
			// Merging stderr into stdout puts all of qpdf's output into the report.
			p = new ProcessBuilder("qpdf", "--password=" + password, "--check-linearization", f.getPath())
					.redirectErrorStream(true).start();
		} catch (IOException e) {
			// Starting throws IOException when the executable cannot be found; assumeNoException
			// then marks the test skipped.
			Assume.assumeNoException("qpdf is not installed", e);
			return;
		}
		// Reading all output before waitFor keeps qpdf from blocking on a full pipe.
		String report = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The report is the failure message, so a failing check shows what qpdf said.
		assertEquals(report, 0, p.waitFor());
		assertTrue(report, report.contains("no linearization errors"));
	}

	@Test
	public void newDocumentsAreSavedLinearizedPlainAndProtected() throws Exception {
		byte[][] files = new byte[2][];
		// Index 0 is the plain file, opened with an empty password; index 1 needs the user
		// password.
		String[] passwords = { "", "user" };
		for (int k = 0; k < 2; k++) {
			PdfDocument doc = new PdfDocument();
			// Pages are 300, 400 and 500 wide by 400 high, so each can be told apart by its width.
			for (int i = 1; i <= 3; i++) {
				doc.addPage(200 + 100 * i, 400).drawText("Page " + i, new Font(Font.SERIF, Font.PLAIN, 12), Color.black,
						20, 50, null);
			}
			if (k == 1) {
				// Encrypts the second document with owner password "owner" and user password
				// "user", so linearization is also checked on a protected file.
				doc.changeSecurity("owner", "user", new PDFPermissions(16, false), null, 1);
			}
			byte[] file = files[k] = PdfDocumentSaveTest.save(doc);
			Matcher m = linearization(file);
			// /N must count the three pages.
			assertEquals("3", m.group(3));
			try (PDDocument pd = Loader.loadPDF(file, passwords[k])) {
				assertEquals(3, pd.getNumberOfPages());
				// /O must name the object pdfbox reads as the first page.
				assertEquals(Long.parseLong(m.group(2)), pd.getPage(0).getCOSObject().getKey().getNumber());
				// The second page was added 200 + 100 × 2 = 400 wide.
				assertEquals(400, pd.getPage(1).getMediaBox().getWidth(), 0.01);
				PDFTextStripper s = new PDFTextStripper();
				// Starting at page 3 checks that content on the last page is reachable too.
				s.setStartPage(3);
				assertTrue(s.getText(pd).contains("Page 3"));
			}
			// Copied into a local because the lambda can capture only effectively final variables,
			// and k changes each pass.
			String password = passwords[k];
			PdfDocument again = new PdfDocument(new ByteArrayInputStream(file), k == 0 ? null : () -> new String[] { password });
			assertEquals(3, again.getPageCount());
			// Index 2 is the third page, 200 + 100 × 3 = 500 wide.
			assertEquals(500, again.getPage(2).getWidth(), 0.01);
		}
		// Runs after both files pass the in-process checks, so a missing qpdf skips only this last
		// step.
		qpdfCheck(files[0], passwords[0]);
		qpdfCheck(files[1], passwords[1]);
	}

	/**
	 * A loaded document whose page tree gives the MediaBox, whose outlines show on opening and
	 * whose last two pages share an image: the pages get their box, the outlines and the image get
	 * their hint tables.
	 */
	@Test
	public void loadedDocumentWithInheritedBoxOutlinesAndSharedImage() throws Exception {
		ByteArrayOutputStream src = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			// An all-black 8 by 8 image drawn on the last two pages only, so it is an object
			// shared by two pages.
			PDImageXObject img = LosslessFactory.createFromImage(doc, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
			PDDocumentOutline outline = new PDDocumentOutline();
			for (int i = 0; i < 3; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				// With each page's own box removed, the page tree's box set below is the only one
				// and the pages inherit it.
				page.getCOSObject().removeItem(COSName.MEDIA_BOX);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					if (i > 0) {
						cs.drawImage(img, 10, 10);
					}
				}
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("page " + i);
				item.setDestination(page);
				outline.addLast(item);
			}
			doc.getDocumentCatalog().getPages().getCOSObject().setItem(COSName.MEDIA_BOX, PDRectangle.A5.getCOSArray());
			doc.getDocumentCatalog().setDocumentOutline(outline);
			doc.getDocumentCatalog().setPageMode(PageMode.USE_OUTLINES);
			doc.save(src);
		}
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(src.toByteArray()), null);
		// Linearization is requested explicitly for a loaded document; the new documents in the
		// other test are saved linearized without this call.
		doc.setLinearized(true);
		byte[] file = PdfDocumentSaveTest.save(doc);
		linearization(file);
		try (PDDocument pd = Loader.loadPDF(file)) {
			assertEquals(3, pd.getNumberOfPages());
			// The last page must keep A5 width, so the inherited box has to survive writing.
			assertEquals(PDRectangle.A5.getWidth(), pd.getPage(2).getMediaBox().getWidth(), 0.01);
			// The outline must still end with the third item.
			assertEquals("page 2", pd.getDocumentCatalog().getDocumentOutline().getLastChild().getTitle());
		}
		qpdfCheck(file, "");
	}
}
