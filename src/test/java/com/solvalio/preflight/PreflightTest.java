/*
 * Builds small PDFs with pdfbox, runs them through the preflight engine and asserts exactly which
 * issues come back. issues() turns a result into sorted "rule: message @page" strings, where page
 * counts from 1 and -1 marks a document-level issue, so the comparisons do not depend on the order
 * the checks run. A clean file must pass the standard checks. A dirty file must report eight
 * issues, print them and render them, and be partly repaired by a conversion profile. A last file,
 * checked with three rules only, tests how content streams, resources and page boxes are read.
 */
package com.solvalio.preflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvalio.page.PdfDocument;
import com.solvalio.preflight.profiles.ConversionProfile;
import com.solvalio.preflight.profiles.VerificationProfile;
import com.solvalio.preflight.results.PreflightIssue;
import com.solvalio.preflight.results.PreflightResult;
import com.solvalio.preflight.rules.Checks;
import com.solvalio.preflight.rules.ColorSpaceCheck;
import com.solvalio.preflight.rules.FontCheck;
import com.solvalio.preflight.rules.PageBoxCheck;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * Preflight of files made by pdfbox against the standard (PDF/A-style) checks.
 */
public class PreflightTest {

	/**
	 * Standard 14 Helvetica is not embedded in the file, so any text set in it should raise the
	 * "not embedded" font issue.
	 */
	private static final PDType1Font HELVETICA = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

	/** A clean file: embedded font, sRGB output intent, XMP metadata, dated info. */
	private static byte[] clean() throws Exception {
		try (PDDocument d = new PDDocument()) {
			PDPage p = new PDPage(PDRectangle.A4);
			d.addPage(p);
			// The TrueType font comes from pdfbox's own resources and is embedded, so the text
			// meets the font check.
			PDType0Font font = PDType0Font.load(d,
					PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
			try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
				cs.setNonStrokingColor(Color.RED);
				cs.addRect(50, 50, 100, 100);
				cs.fill();
				cs.beginText();
				cs.setFont(font, 12);
				cs.newLineAtOffset(50, 700);
				cs.showText("Clean");
				cs.endText();
			}
			PDMetadata md = new PDMetadata(d);
			// An almost empty XMP packet is enough to meet the Metadata rule, which dirty() breaks
			// by having none.
			md.importXMPMetadata("<x:xmpmeta xmlns:x='adobe:ns:meta/'/>".getBytes(StandardCharsets.UTF_8));
			d.getDocumentCatalog().setMetadata(md);
			// The output intent, built on Java's sRGB ICC profile, covers the DeviceRGB red fill;
			// without it ColorSpaces reports DeviceRGB, as it does for dirty().
			PDOutputIntent oi = new PDOutputIntent(d,
					new ByteArrayInputStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
			oi.setOutputConditionIdentifier("sRGB");
			d.getDocumentCatalog().addOutputIntent(oi);
			// The DocumentInfo check asks for a creation date.
			d.getDocumentInformation().setCreationDate(Calendar.getInstance());
			return save(d);
		}
	}

	/** Unembedded font, RGB without output intent, opacity, JavaScript, an unprintable note. */
	private static byte[] dirty() throws Exception {
		try (PDDocument d = new PDDocument()) {
			PDPage p = new PDPage(PDRectangle.A4);
			d.addPage(p);
			PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
			// An opacity of 0.5 is below 1, which the Transparency rule reports as a CA/ca issue
			// on page 1.
			gs.setNonStrokingAlphaConstant(0.5f);
			try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
				cs.setGraphicsStateParameters(gs);
				cs.setNonStrokingColor(Color.BLUE);
				cs.beginText();
				cs.setFont(HELVETICA, 12);
				cs.showText("Dirty");
				cs.endText();
			}
			// The note has neither an appearance stream nor the print flag, so it raises two
			// separate Annotations issues on page 1.
			PDAnnotationText note = new PDAnnotationText();
			note.setRectangle(new PDRectangle(100, 100, 20, 20));
			p.getAnnotations().add(note);
			// The JavaScript open action raises the Actions issue. Setting a title creates an
			// information dictionary that still has no creation date.
			d.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert(1)"));
			d.getDocumentInformation().setTitle("Dirty");
			return save(d);
		}
	}

	private static byte[] save(PDDocument d) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		d.save(out);
		return out.toByteArray();
	}

	private static PdfDocument open(byte[] pdf) throws Exception {
		// With null as the second argument there is no password source, which is enough for these
		// unencrypted files.
		return new PdfDocument(new ByteArrayInputStream(pdf), null);
	}

	/**
	 * A VerificationProfile only reports issues; conversionRepairsWhatItCanAndWritesTheResult uses
	 * a ConversionProfile with the same checks to repair them as well.
	 */
	private static VerificationProfile standard() {
		VerificationProfile profile = new VerificationProfile("PDF/A-style", "1.0", new Date());
		Checks.addStandardChecks(profile);
		return profile;
	}

	private static List<String> issues(PreflightResult r) {
		List<String> list = new ArrayList<String>();
		// getIssues is iterated as raw objects and cast. Sorting the strings afterwards makes
		// equality with a literal list independent of the order the checks ran.
		for (Object o : r.getIssues()) {
			PreflightIssue i = (PreflightIssue) o;
			list.add(i.getRule() + ": " + i.getMessage() + " @" + i.getPageIndex());
		}
		Collections.sort(list);
		return list;
	}

	@Test
	public void cleanFileHasNoIssues() throws Exception {
		PreflightResult r = open(clean()).preflight(standard());
		assertEquals(Collections.emptyList(), issues(r));
		// The result has no issues at this point, so without the next line the rendered report
		// would say that no problems were found.
		assertTrue(r.isEmpty());

		// a report holding only document-level issues lists them
		r.addIssue("Metadata", "The document has no XMP metadata stream", -1);
		ByteArrayOutputStream rendered = new ByteArrayOutputStream();
		r.renderToStream(rendered, null);
		try (PDDocument report = Loader.loadPDF(rendered.toByteArray())) {
			String text = new PDFTextStripper().getText(report);
			assertTrue(text, text.contains("no XMP metadata stream") && !text.contains("No problems found"));
		}
	}

	@Test
	public void dirtyFileReportsItsIssuesAndRendersTheReport() throws Exception {
		PdfDocument doc = open(dirty());
		PreflightResult r = doc.preflight(standard());
		// The expected list is in the alphabetical order that issues() produces; page-content
		// issues carry page 1 and catalog-level ones carry -1.
		assertEquals(List.of(
				"Actions: The open action is a JavaScript action @-1",
				"Annotations: Text annotation has no appearance stream @1",
				"Annotations: Text annotation is not set to print @1",
				"ColorSpaces: DeviceRGB is used without an output intent @1",
				"DocumentInfo: The information dictionary has no creation date @-1",
				"Fonts: Font Helvetica is not embedded @1",
				"Metadata: The document has no XMP metadata stream @-1",
				"Transparency: A graphics state sets an opacity below 1 (CA/ca) @1"), issues(r));
		// the note at (100,100) 20x20 on an A4 (841.9 high) page, top-down
		for (Object o : r.getIssues()) {
			// Bounds are in top-down page units: y = 841.89 - (100 + 20) = 721.89, while x and
			// height keep the annotation's own values.
			Rectangle2D at = ((PreflightIssue) o).getBounds();
			if (((PreflightIssue) o).getRule().equals("Annotations")) {
				assertEquals(100, at.getX(), 0.01);
				assertEquals(841.89 - 120, at.getY(), 0.01);
				assertEquals(20, at.getHeight(), 0.01);
			}
		}

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// printIssuesTo adds " (page n)" after the message, with the page counted from 1.
		r.printIssuesTo(new PrintStream(printed, true, "UTF-8"));
		assertTrue(printed.toString("UTF-8").contains("Font Helvetica is not embedded (page 1)"));

		ByteArrayOutputStream rendered = new ByteArrayOutputStream();
		r.renderToStream(rendered, null);
		try (PDDocument report = Loader.loadPDF(rendered.toByteArray())) {
			String text = new PDFTextStripper().getText(report);
			assertTrue(text, text.contains("Preflight Results"));
			assertTrue(text, text.contains("Font Helvetica is not embedded"));
		}
	}

	@Test
	public void conversionRepairsWhatItCanAndWritesTheResult() throws Exception {
		ConversionProfile profile = new ConversionProfile("PDF/A-style", "1.0", new Date());
		Checks.addStandardChecks(profile);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output stream receives the repaired document. The returned result lists only the
		// issues still present after repair.
		PreflightResult r = open(dirty()).preflight(profile, null, out);
		List<String> left = issues(r);
		// An unembedded font is not repaired. The JavaScript action, the missing print flag and
		// the missing creation date are, and the reloaded output is checked for each.
		assertTrue(left.toString(), left.contains("Fonts: Font Helvetica is not embedded @1"));
		assertFalse(left.toString(), left.toString().contains("Actions"));
		assertFalse(left.toString(), left.toString().contains("not set to print"));
		assertFalse(left.toString(), left.toString().contains("DocumentInfo"));
		try (PDDocument d = Loader.loadPDF(out.toByteArray())) {
			assertNull(d.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.OPEN_ACTION));
			assertTrue(d.getPage(0).getAnnotations().get(0).isPrinted());
			assertTrue(d.getDocumentInformation().getCreationDate() != null);
		}
	}

	/**
	 * Content checks read operators (not strings), resolve colour space resources, see inline
	 * images and reach form XObjects; page boxes lie within the media box.
	 */
	@Test
	public void contentAndPageRules() throws Exception {
		byte[] pdf;
		try (PDDocument d = new PDDocument()) {
			PDPage p1 = new PDPage(PDRectangle.A4);
			d.addPage(p1);
			p1.setResources(new PDResources());
			// An empty ColorSpace dictionary must exist before CS0 can be put into it.
			p1.getResources().getCOSObject().setItem(COSName.COLORSPACE, new COSDictionary());
			// CS0 is an Indexed space over DeviceCMYK with hival 0 and a four-byte lookup string,
			// so the check has to look through the Indexed space to its base to report DeviceCMYK.
			COSArray indexed = new COSArray();
			indexed.add(COSName.INDEXED);
			indexed.add(COSName.DEVICECMYK);
			indexed.add(COSInteger.ZERO);
			indexed.add(new COSString(new byte[4]));
			p1.getResources().getCOSObject().getCOSDictionary(COSName.COLORSPACE).setItem("CS0", indexed);
			// The string "0 0 1 rg 1 k" is an operand of Tj, so a check that reads operators must
			// not report DeviceRGB from it. "/CS0 cs" picks the Indexed CMYK space from resources,
			// and the inline image names /G, giving DeviceGray.
			PDStream content = new PDStream(d, new ByteArrayInputStream(
					"BT (0 0 1 rg 1 k) Tj ET /CS0 cs 0 sc BI /W 1 /H 1 /CS /G /BPC 8 ID x EI\n"
							.getBytes(StandardCharsets.ISO_8859_1)));
			p1.setContents(content);

			PDPage p2 = new PDPage(PDRectangle.A4);
			d.addPage(p2);
			// A 700 by 900 crop box is larger than the A4 media box, about 595 by 842, so
			// PageBoxes reports it.
			p2.setCropBox(new PDRectangle(0, 0, 700, 900));
			// Page 2 shows Helvetica only inside this form XObject, so the font issue on page 2
			// appears only if FontCheck follows the form drawn by drawForm.
			PDFormXObject form = new PDFormXObject(d);
			form.setBBox(new PDRectangle(100, 100));
			form.setResources(new PDResources());
			try (PDFormContentStream fcs = new PDFormContentStream(form)) {
				fcs.beginText();
				fcs.setFont(HELVETICA, 10);
				fcs.showText("x");
				fcs.endText();
			}
			try (PDPageContentStream cs = new PDPageContentStream(d, p2)) {
				cs.drawForm(form);
			}
			pdf = save(d);
		}
		// With just these three checks, issues from the other standard checks (metadata, info
		// dictionary, actions) cannot appear in the list.
		VerificationProfile profile = new VerificationProfile("rules", "1", new Date());
		profile.addCheck(new ColorSpaceCheck());
		profile.addCheck(new FontCheck());
		profile.addCheck(new PageBoxCheck());
		assertEquals(List.of(
				"ColorSpaces: DeviceCMYK is used without an output intent @1",
				"ColorSpaces: DeviceGray is used without an output intent @1",
				"Fonts: Font Helvetica is not embedded @2",
				"PageBoxes: The CropBox extends beyond the media box @2"), issues(open(pdf).preflight(profile)));
	}
}
