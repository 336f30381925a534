/*
 * Opens the TestForms form through FieldDocument and checks what it does with the form. Its field
 * list is checked, values are set, and the form's calculate, format and validate scripts react.
 * Field values are reset, saved and reread with pdfbox. Field data is exported and imported as
 * FDF, XFDF and delimited text. The form is flattened, scripts run through FormScriptRunner, and
 * action dictionaries chained by Next are read. A button image is drawn, and a child field is
 * removed from its parent. Helpers open a fresh form, read a value by field kind, fill every field
 * and save then reload through pdfbox.
 */
package com.solvalio.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.ImageWidget;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.form.choice.ChoiceField;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.fields.TextFormField;
import com.solvalio.pdf.form.impl.FormScriptRunner;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.viewer.actions.GoToAction;
import com.solvalio.viewer.actions.HideAction;
import com.solvalio.viewer.actions.JavaScriptAction;
import com.solvalio.viewer.actions.PdfAction;
import com.solvalio.viewer.actions.ResetFormAction;
import com.solvalio.viewer.actions.URIAction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Form fields of a pdfbox-made form through FieldDocument: listing, filling, scripts, reset,
 * FDF, XFDF and delimited text exchange, flattening and saving.
 */
public class FieldDocumentTest {
	/**
	 * Gives each test its own temporary folder, which holds the FDF and XFDF files the export test
	 * writes by path.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static FieldDocument open() throws Exception {
		// A form without annotations, parsed from freshly generated bytes. The second argument is
		// null.
		return new FieldDocument(new ByteArrayInputStream(TestForms.form(false)), null);
	}

	/**
	 * Reads a text field, check box or choice field, each through its own getter. The radio group
	 * "size" goes through the CheckBoxField branch, as fill writes it. Any other kind is cast to
	 * ChoiceField.
	 */
	private static String value(FieldDocument fd, String name) {
		FormField f = fd.getField(name);
		if (f instanceof TextFormField) {
			return ((TextFormField) f).getValue();
		}
		if (f instanceof CheckBoxField) {
			return ((CheckBoxField) f).getValue();
		}
		return ((ChoiceField) f).getFirstSelectedValue();
	}

	/**
	 * Sets a to 10 while b keeps 3.5, so total recalculates to 13.5. The radio group is cast to
	 * CheckBoxField and set to the state "S".
	 */
	private static void fill(FieldDocument fd) throws PDFException {
		((TextFormField) fd.getField("name")).setValue("Bob");
		((TextFormField) fd.getField("a")).setValue("10");
		((CheckBoxField) fd.getField("agree")).setValue("Yes", false);
		((CheckBoxField) fd.getField("size")).setValue("S", false);
		((ChoiceField) fd.getField("color")).setValue("blue");
		((ChoiceField) fd.getField("fruit")).setValue("pear");
	}

	/**
	 * Saves to memory and reloads with pdfbox. The loaded document is handed back in keep[0]
	 * because the returned form is read from it, so the caller must close it after reading.
	 */
	private static PDAcroForm saved(FieldDocument fd, PDDocument[] keep) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fd.saveDocument(out);
		keep[0] = Loader.loadPDF(out.toByteArray());
		return keep[0].getDocumentCatalog().getAcroForm();
	}

	@Test
	public void fieldsAreListedFilledCalculatedResetAndSaved() throws Exception {
		FieldDocument fd = open();
		Vector names = new Vector();
		for (Object f : fd.getFields()) {
			names.add(((FormField) f).getFullFieldName() + ":" + f.getClass().getSimpleName());
		}
		// Fields are listed in the order TestForms adds them. The radio group appears once as a
		// single field, not once per widget.
		assertEquals("[name:TextFieldImpl, a:TextFieldImpl, b:TextFieldImpl, total:TextFieldImpl, agree:CheckBoxFieldImpl,"
				+ " size:RadioButtonFieldImpl, color:ComboBoxFieldImpl, fruit:ListBoxFieldImpl, go:PushButtonFieldImpl]", names.toString());
		// The starting value set in TestForms.
		assertEquals("Ann", value(fd, "name"));

		// With a = 10 and b = 3.5, total is 10 + 3.5 = 13.5. Its value keeps "13.5" while its
		// appearance shows the formatted "13.50".
		fill(fd);
		// a changed: the calculate script of total sums a and b, its format script shows 2 decimals;
		// the validate script of a refuses 500
		assertEquals("13.5", value(fd, "total"));
		PdfDictionary ap = (PdfDictionary) ((Widget) fd.getField("total").getWidgets().get(0)).getDictionary().get("AP");
		// ISO-8859-1 maps each byte of the decoded appearance stream to one char, so the show-text
		// operator can be searched as text.
		assertTrue(new String(((PdfStream) ap.get("N")).getDecodedData(), StandardCharsets.ISO_8859_1).contains("(13.50) Tj"));

		((TextFormField) fd.getField("a")).setValue("500");
		// The validate script rejects 500, so a keeps its earlier 10.
		assertEquals("10", value(fd, "a"));

		// Resetting restores the default value "nobody" set in TestForms, not the starting "Ann".
		fd.resetField("name");
		assertEquals("nobody", value(fd, "name"));

		PDDocument[] keep = new PDDocument[1];
		PDAcroForm form = saved(fd, keep);
		try {
			assertEquals("nobody", form.getField("name").getValueAsString());
			// The saved value is the raw sum, not the formatted text.
			assertEquals("13.5", form.getField("total").getValueAsString());
			assertEquals("Yes", form.getField("agree").getValueAsString());
			assertEquals("S", form.getField("size").getValueAsString());
			// pdfbox reports choice field values as a list string, hence "[blue]".
			assertEquals("[blue]", form.getField("color").getValueAsString());
			assertEquals("[pear]", form.getField("fruit").getValueAsString());
		} finally {
			keep[0].close();
		}
	}

	@Test
	public void fdfAndXfdfExportAndImportAgain() throws Exception {
		FieldDocument fd = open();
		fill(fd);
		File fdf = tmp.newFile("data.fdf");
		File xfdf = tmp.newFile("data.xfdf");
		// This overload's output is reloaded below as FDF by pdfbox, and the one-argument overload
		// writes the .xfdf file.
		fd.exportFieldData(fdf.getPath(), false);
		fd.exportFieldData(xfdf.getPath());
		try (FDFDocument check = Loader.loadFDF(fdf)) {
			// The first FDF field is name, which fill set to "Bob".
			assertEquals("Bob", check.getCatalog().getFDF().getFields().get(0).getValue());
		}

		FieldDocument other = open();
		try (FileInputStream in = new FileInputStream(fdf)) {
			other.importFieldData(in);
		}
		// Every filled field, and the calculated total, must match the source after the FDF
		// import.
		for (String n : new String[] { "name", "a", "total", "agree", "size", "color", "fruit" }) {
			assertEquals(n, value(fd, n), value(other, n));
		}

		other = open();
		try (FileInputStream in = new FileInputStream(xfdf)) {
			// importFieldData2 takes the XFDF stream.
			other.importFieldData2(in);
		}
		assertEquals("Bob", value(other, "name"));
		assertEquals("S", value(other, "size"));
		assertEquals("pear", value(other, "fruit"));
		other = open();
		// The same XFDF file is imported by path, and total must come out as 13.5.
		other.importFieldData(xfdf.getPath());
		assertEquals("13.5", value(other, "total"));
		ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		// The stream overload's output is accepted by importFieldData2.
		fd.exportFieldData(streamed);
		other = open();
		other.importFieldData2(new ByteArrayInputStream(streamed.toByteArray()));
		assertEquals("pear", value(other, "fruit"));
	}

	@Test
	public void delimitedTextExportAndImport() throws Exception {
		FieldDocument fd = open();
		fill(fd);
		((TextFormField) fd.getField("name")).setValue("Bob, \"the\"\tbuilder");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fd.exportFieldData2(out, "\t", true);
		// With true, the export begins with a header line of field names. The push button "go" is
		// not in it.
		assertTrue(out.toString("UTF-8").startsWith("name\ta\tb\ttotal\tagree\tsize\tcolor\tfruit\n"));

		FieldDocument other = open();
		other.importFieldData(new ByteArrayInputStream(out.toByteArray()), "\t", true);
		assertEquals("Bob, \"the\"\tbuilder", value(other, "name"));
		assertEquals("blue", value(other, "color"));

		byte[] lines = "nosuch;1\nname;Eve\n".getBytes(StandardCharsets.UTF_8);
		// With false, the line naming the unknown field nosuch is passed over and name becomes
		// Eve.
		other.importFieldData(new ByteArrayInputStream(lines), ";", false);
		assertEquals("Eve", value(other, "name"));
		try {
			// With true, the same input throws a PDFException at nosuch.
			other.importFieldData(new ByteArrayInputStream(lines), ";", true);
			fail("unknown field accepted");
		} catch (PDFException expected) {
			// stops at nosuch
		}
	}

	@Test
	public void flattenDrawsTheWidgetsIntoThePage() throws Exception {
		FieldDocument fd = open();
		fill(fd);
		// Flattening empties the field list.
		fd.flatten();
		assertEquals(0, fd.getFields().size());
		PDDocument[] keep = new PDDocument[1];
		PDAcroForm form = saved(fd, keep);
		try {
			// pdfbox may give either no AcroForm or an empty one, so both are accepted.
			assertTrue(form == null || form.getFields().isEmpty());
			assertTrue(keep[0].getPage(0).getAnnotations().isEmpty());
			// The page has no annotations left but holds at least one XObject, where the widgets
			// were drawn.
			assertTrue(keep[0].getPage(0).getResources().getXObjectNames().iterator().hasNext());
		} finally {
			keep[0].close();
		}
		// a list box with nothing selected still gets an appearance
		((FormField) open().getField("fruit")).updateAppearanceState();
	}

	@Test
	public void scriptsSeeFieldsButNotJava() throws Exception {
		FieldDocument fd = open();
		// The runner takes the field's AcroForm as an AcroFormModel.
		com.solvalio.pdf.form.choice.AcroFormModel form = (com.solvalio.pdf.form.choice.AcroFormModel) fd.getField("a").getAcroForm();
		// a still holds its starting 2, so name gets 2 * 3 = 6, read back as "6".
		FormScriptRunner.run(new JavaScriptAction("getField('name').value = getField('a').value * 3;"), form, null, null);
		assertEquals("6", value(fd, "name"));
		// Both the call into Java and the endless loop must end in a PDFException with a message.
		// The runner is therefore expected to halt the loop.
		for (String bad : new String[] { "java.lang.System.exit(3)", "while (true) {}" }) {
			try {
				FormScriptRunner.run(new JavaScriptAction(bad), form, null, null);
				fail(bad);
			} catch (PDFException expected) {
				assertFalse(expected.getMessage().isEmpty());
			}
		}
		// An unknown name gives null.
		assertNull(fd.getField("nosuch"));
	}

	@Test
	public void actionsReadFromTheirDictionariesResetAndHideFields() throws Exception {
		FieldDocument fd = open();
		fill(fd);
		com.solvalio.pdf.form.impl.AcroFormImpl form = (com.solvalio.pdf.form.impl.AcroFormImpl) fd.getField("a").getAcroForm();
		// The chain reset, hide, JavaScript, URI is linked through Next entries, and readAll must
		// return the four actions in that order.
		PdfDictionary reset = action("ResetForm");
		OperandArray names = new OperandArray();
		names.add(new PdfString("name"));
		reset.put("Fields", names);
		PdfDictionary hide = action("Hide");
		hide.put("T", new PdfString("color"));
		PdfDictionary js = action("JavaScript");
		js.put("JS", new PdfString("event.value = 1;"));
		PdfDictionary uri = action("URI");
		uri.put("URI", new PdfString("http://localhost/"));
		reset.put("Next", hide);
		hide.put("Next", js);
		js.put("Next", uri);

		Vector actions = PdfAction.readAll(reset, form.getDocument());
		assertEquals(4, actions.size());
		ResetFormAction r = (ResetFormAction) actions.get(0);
		// No Flags entry is set, so the EXCLUDE bit is clear and only the listed field name is
		// reset.
		form.resetSelectedFields(r.getFields(), (r.getFlags() & ResetFormAction.EXCLUDE_FLAG) != 0);
		assertEquals("nobody", value(fd, "name"));
		HideAction h = (HideAction) actions.get(1);
		// The hide action names color by its T entry, so color's widget becomes hidden.
		h.getField().setHidden(h.isHide());
		assertTrue(((Widget) fd.getField("color").getWidgets().get(0)).isHidden());
		assertEquals("event.value = 1;", ((JavaScriptAction) actions.get(2)).getScript());
		assertEquals("http://localhost/", ((URIAction) actions.get(3)).getURI());

		PdfDictionary goTo = action("GoTo");
		OperandArray dest = new OperandArray();
		dest.add(form.getDocument().getPage(0).getPageDictionary());
		dest.add(new PdfName("XYZ"));
		dest.add(new PdfNumber(0));
		dest.add(new PdfNumber(700));
		goTo.put("D", dest);
		// The crop box top is 742, which is 100 below the A4 media box top of 842.
		form.getDocument().getPage(0).setCropBox(new Rectangle2D.Double(0, 0, 595, 742));
		// The destination's XYZ top of 700 lies 742 - 700 = 42 below the crop box top, which is
		// the expected 42.
		GoToAction target = (GoToAction) PdfAction.read(goTo, form.getDocument()).get(0);
		assertEquals(0, target.getPage().getPageIndex());
		// the view's top is the crop box's
		assertEquals(42, target.getTop());
	}

	@Test
	public void anImageButtonShowsItsImageOverItsBackground() throws Exception {
		FieldDocument fd = open();
		ImageWidget button = (ImageWidget) fd.getField("go").getWidgets().get(0);
		// An MK BG entry of [0 0 1] gives the button a blue background.
		PdfDictionary mk = new PdfDictionary();
		OperandArray blue = new OperandArray();
		for (int c : new int[] { 0, 0, 1 }) {
			blue.add(new PdfNumber(c));
		}
		mk.put("BG", blue);
		button.getDictionary().put("MK", mk);
		BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 20);
		g.dispose();
		// A plain red 20 by 20 image.
		button.setImage(red);
		PDDocument[] keep = new PDDocument[1];
		saved(fd, keep);
		try {
			// The button is 20 by 20 at (50, 440), so page point (60, 450) is its centre. At image
			// row 842 - 450 = 392 that pixel must be the image's red, not the blue background.
			assertEquals(Color.RED, new Color(new PDFRenderer(keep[0]).renderImage(0).getRGB(60, 842 - 450)));
		} finally {
			keep[0].close();
		}
	}

	@Test
	public void aRemovedChildFieldLeavesItsParent() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument d = new PDDocument()) {
			PDPage page = new PDPage();
			d.addPage(page);
			PDAcroForm form = new PDAcroForm(d);
			d.getDocumentCatalog().setAcroForm(form);
			// addr is a non-terminal parent with the kids street and city. Each kid's Parent entry
			// points to addr, and their widgets sit at y 700 and 700 - 30 = 670.
			PDNonTerminalField addr = new PDNonTerminalField(form);
			addr.setPartialName("addr");
			java.util.List<PDField> kids = new java.util.ArrayList<PDField>();
			for (String n : new String[] { "street", "city" }) {
				PDTextField t = new PDTextField(form);
				t.setPartialName(n);
				t.getCOSObject().setItem(COSName.PARENT, addr);
				t.getWidgets().get(0).setRectangle(new PDRectangle(50, 700 - 30 * kids.size(), 150, 20));
				page.getAnnotations().add(t.getWidgets().get(0));
				kids.add(t);
			}
			addr.setChildren(kids);
			form.getFields().add(addr);
			d.save(out);
		}
		FieldDocument fd = new FieldDocument(new ByteArrayInputStream(out.toByteArray()), null);
		FormField street = fd.getField("addr.street");
		com.solvalio.page.PdfDocument doc = ((com.solvalio.pdf.form.impl.AcroFormImpl) street.getAcroForm()).getDocument();
		// Removing street's widget from the page also removes the field, so its full name no
		// longer resolves.
		doc.getPage(0).removeAnnotation((Annotation) street.getWidgets().get(0));
		assertNull(fd.getField("addr.street"));
		PDDocument[] keep = new PDDocument[1];
		PDAcroForm saved = saved(fd, keep);
		try {
			assertNull(saved.getField("addr.street"));
			// After saving, street is gone and city is still under addr.
			assertEquals("addr.city", saved.getField("addr.city").getFullyQualifiedName());
		} finally {
			keep[0].close();
		}
	}

	/**
	 * Builds a bare action dictionary with only its S type. Callers add the other entries.
	 */
	private static PdfDictionary action(String type) {
		PdfDictionary d = new PdfDictionary();
		d.put("S", new PdfName(type));
		return d;
	}
}
