/*
 * Generates the shared test PDF with pdfbox: one A4 page with an AcroForm, optionally followed by
 * a note and a red square annotation. Helpers place each field's widget on the page, add the field
 * to the form, and build small widgets whose normal appearance has on and Off states. Scripts,
 * defaults and starting values are set here, and the tests' expected numbers come from them. Each
 * call builds and saves a new document and returns its bytes.
 */
package com.solvalio.fields;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Test PDFs made by pdfbox: one page with a form (text fields a, b, total and name, check box,
 * radio group, combo box, list box, push button) where total sums a and b (calculate script)
 * and shows two decimals (format script), a takes 0 to 100 (validate script), and, when asked,
 * a note and a square annotation.
 */
final class TestForms {
	/**
	 * Only static helpers, never instantiated.
	 */
	private TestForms() {
	}

	static byte[] form(boolean annotations) throws Exception {
		// The document is closed when the try block ends, after its bytes have been saved.
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDResources dr = new PDResources();
			// Registers Helvetica as Helv so the default appearance "/Helv 10 Tf 0 g" can resolve
			// its font when appearances are built.
			dr.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			form.setDefaultResources(dr);
			form.setDefaultAppearance("/Helv 10 Tf 0 g");

			PDTextField name = text(form, page, "name", 700);
			// The default is what a reset restores. The current value is Ann.
			name.setDefaultValue("nobody");
			name.setValue("Ann");
			PDTextField a = text(form, page, "a", 670);
			a.setValue("2");
			PDFormFieldAdditionalActions range = new PDFormFieldAdditionalActions();
			// The V action validates a and accepts only 0 to 100.
			range.setV(new PDActionJavaScript("AFRange_Validate(true, 0, true, 100);"));
			a.getCOSObject().setItem(COSName.AA, range);
			text(form, page, "b", 640).setValue("3.5");
			PDTextField total = text(form, page, "total", 610);
			PDFormFieldAdditionalActions aa = new PDFormFieldAdditionalActions();
			// The C action recomputes total as a + b. The F action formats it with two decimals.
			aa.setC(new PDActionJavaScript("AFSimple_Calculate(\"SUM\", new Array (\"a\", \"b\"));"));
			aa.setF(new PDActionJavaScript("AFNumber_Format(2, 0, 0, 0, \"\", true);"));
			total.getCOSObject().setItem(COSName.AA, aa);
			COSArray co = new COSArray();
			co.add(total.getCOSObject());
			// The form's CO array lists the fields whose calculations run when values change, and
			// total is its only entry.
			form.getCOSObject().setItem(COSName.CO, co);

			PDCheckBox box = new PDCheckBox(form);
			place(box, page, "agree", 580, "Yes");
			PDRadioButton radio = new PDRadioButton(form);
			radio.setPartialName("size");
			// Two 20 by 20 widgets on row 550 at x 20 (state S) and x 60 (state M). Each needs its
			// Parent entry and must be added to the page by hand.
			radio.setWidgets(Arrays.asList(widget(page, 550, 20, "S"), widget(page, 550, 60, "M")));
			for (PDAnnotationWidget w : radio.getWidgets()) {
				w.getCOSObject().setItem(COSName.PARENT, radio);
				page.getAnnotations().add(w);
			}
			form.getFields().add(radio);
			// The group starts on M, and the tests later set it to S.
			radio.setValue("M");

			PDComboBox combo = new PDComboBox(form);
			combo.setPartialName("color");
			combo.setOptions(Arrays.asList("red", "green", "blue"));
			// The helper also adds the field to the form, so the partial name must be set before
			// it.
			place(combo, page, 520);
			combo.setValue("green");
			PDListBox list = new PDListBox(form);
			list.setPartialName("fruit");
			list.setOptions(Arrays.asList("apple", "pear"));
			// No value is set, so the list box starts with nothing selected.
			place(list, page, 480);
			PDPushButton button = new PDPushButton(form);
			// A null on state gives the push button a single normal appearance.
			place(button, page, "go", 440, null);

			if (annotations) {
				PDAnnotationText note = new PDAnnotationText();
				// The note sits at (300, 700), and the square at (300, 600) is 100 by 50 and red.
				note.setRectangle(new PDRectangle(300, 700, 20, 20));
				note.setContents("check this");
				note.setAnnotationName("note1");
				note.setPrinted(true);
				PDAnnotationSquare square = new PDAnnotationSquare();
				square.setRectangle(new PDRectangle(300, 600, 100, 50));
				square.setColor(new PDColor(new float[] { 1, 0, 0 }, PDDeviceRGB.INSTANCE));
				square.setAnnotationName("sq1");
				square.setPrinted(true);
				// Builds the square's appearance stream so it has something to draw.
				square.constructAppearances(doc);
				page.getAnnotations().add(note);
				page.getAnnotations().add(square);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * A text field with its 150 by 20 widget at x 50 and the given y, already added to the page
	 * and the form.
	 */
	private static PDTextField text(PDAcroForm form, PDPage page, String name, float y) throws Exception {
		PDTextField t = new PDTextField(form);
		t.setPartialName(name);
		place(t, page, y);
		return t;
	}

	/**
	 * Uses the widget pdfbox creates for the field, prints it, adds it to the page and lists the
	 * field at the top level of the form.
	 */
	private static void place(PDField f, PDPage page, float y) throws Exception {
		PDAnnotationWidget w = f.getWidgets().get(0);
		w.setRectangle(new PDRectangle(50, y, 150, 20));
		w.setPage(page);
		w.setPrinted(true);
		page.getAnnotations().add(w);
		f.getAcroForm().getFields().add(f);
	}

	/**
	 * Names the field and copies only the rectangle and appearance from a 20 by 20 widget at x 50.
	 * The appearance has the states on and Off, or a single normal one when on is null.
	 */
	private static void place(PDField f, PDPage page, String name, float y, String on) throws Exception {
		f.setPartialName(name);
		PDAnnotationWidget w = f.getWidgets().get(0);
		PDAnnotationWidget made = widget(page, y, 50, on);
		w.setRectangle(made.getRectangle());
		w.setAppearance(made.getAppearance());
		w.setPage(page);
		w.setPrinted(true);
		page.getAnnotations().add(w);
		f.getAcroForm().getFields().add(f);
	}

	/** A 20 by 20 widget with the appearance states on and Off (only a normal one when on is null). */
	private static PDAnnotationWidget widget(PDPage page, float y, float x, String on) {
		// The rectangle's x and y come as separate arguments in the order y, x.
		PDAnnotationWidget w = new PDAnnotationWidget();
		w.setRectangle(new PDRectangle(x, y, 20, 20));
		w.setPage(page);
		w.setPrinted(true);
		PDAppearanceDictionary ap = new PDAppearanceDictionary();
		if (on == null) {
			ap.setNormalAppearance(stream(page));
		} else {
			COSDictionary n = new COSDictionary();
			n.setItem(COSName.getPDFName(on), stream(page));
			n.setItem(COSName.Off, stream(page));
			ap.getCOSObject().setItem(COSName.N, n);
			// Starts in the Off state.
			w.getCOSObject().setName(COSName.AS, "Off");
		}
		w.setAppearance(ap);
		return w;
	}

	/**
	 * An empty appearance stream with a 20 by 20 bounding box, so it draws nothing.
	 */
	private static PDAppearanceStream stream(PDPage page) {
		PDAppearanceStream s = new PDAppearanceStream(new org.apache.pdfbox.cos.COSStream());
		s.setBBox(new PDRectangle(20, 20));
		return s;
	}
}
