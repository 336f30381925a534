/*
 * Builds and writes the appearance of a list-style choice form field, drawing the options one per
 * line with each selected row on a highlighted band. buildContentOperators measures the field from
 * its rotated bounds, and buildListContentOperators produces the operator list. refreshAppearance
 * writes that list into two places: the dictionary's normal appearance stream through
 * writeAppearanceStream, and the live field component's stream through replaceContentStream. In
 * both places only the marked-content section is replaced and the surrounding content is kept.
 * loadFromDictionary regenerates the appearance on load when nothing is selected, when there is no
 * AP entry, or when the form asks for appearances.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.BeginMarkedContentOperator;
import com.solvalio.pdf.content.operators.BeginTextOperator;
import com.solvalio.pdf.content.operators.ClipOperator;
import com.solvalio.pdf.content.operators.EndMarkedContentOperator;
import com.solvalio.pdf.content.operators.EndTextOperator;
import com.solvalio.pdf.content.operators.FillPathOperator;
import com.solvalio.pdf.content.operators.MoveTextOperator;
import com.solvalio.pdf.content.operators.PdfOperator;
import com.solvalio.pdf.content.operators.RestoreStateOperator;
import com.solvalio.pdf.content.operators.SaveStateOperator;
import com.solvalio.pdf.content.operators.SetColorOperator;
import com.solvalio.pdf.content.operators.SetFontOperator;
import com.solvalio.pdf.content.operators.SetTextMatrixOperator;
import com.solvalio.pdf.content.operators.ShowTextOperator;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.choice.ChoiceField;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.util.ByteBuilder;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.RotatedBounds;
import com.solvalio.pdf.ui.ChoiceProvider;
import com.solvalio.core.parser.ParseContext;
import com.solvalio.core.parser.StreamContent;
import com.solvalio.font.layout.Font2;
import com.solvalio.font.layout.StandardFonts;
import com.solvalio.font.layout.text.TextEncoder;
import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.ui.field.ChoiceComponent;
import com.solvalio.pdf.annotation.component.FieldComponent;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

public class ChoiceWidgetAnnotation extends AbstractWidget implements ChoiceProvider {
	public ChoiceWidgetAnnotation(double resolution, FormField field, DocumentContext documentContext) {
		super(resolution, field, documentContext);
	}

	@Override
	public JComponent createComponent(Point2D location, ViewContext viewContext) {
		return new ChoiceComponent(this, location, viewContext);
	}

	// utility method to encapsulate all the content operators
	private Vector buildContentOperators(Vector sel) {
		// The bounds are rotated by the widget rotation so that width and height are measured in
		// the field's own orientation. Absolute values are taken so the sizes passed on are
		// non-negative.
		RotatedBounds rect = PdfUtils.rotatedBounds(Math.toRadians(getRotation()), getBounds());
		return buildListContentOperators(sel, Math.abs(rect.extent.getX()), Math.abs(rect.extent.getY()));
	}

	// utility method to encapsulate list choice content operators
	private Vector buildListContentOperators(Vector sel, double width, double height) {
		Vector operList = new Vector();
		Font2 font = getFont();
		double lineHeight = font.getLineHeight();

		operList.add(new BeginMarkedContentOperator("Tx")); //$NON-NLS-1$
		operList.add(new SaveStateOperator());

		// save and set clip
		Rectangle2D.Double clip = new Rectangle2D.Double(1, 1, width - 2, height - 2);
		operList.add(new ClipOperator(new GeneralPath(clip), "W")); //$NON-NLS-1$

		int[] sv = getChoiceField().getSelectedIndices(sel);
		double offset = 0;
		// Scrolling: if the bottom of the first selected row would fall below the box, all rows
		// and bands shift up by the overflow plus one. With line height 12, height 40 and first
		// selected index 3, verticalOffset is 4*12+1=49, so offset is 49-40+1=10.
		if (sv != null && sv.length >= 1) {
			double verticalOffset = ((sv[0] + 1) * lineHeight) + 1;
			if (verticalOffset - height >= 0) {
				offset = ((verticalOffset - height) + 1);
			}
		}

		for (int i = 0; i < sv.length; i++) {
			// Each selected index gets its own fill band in a fixed highlight color.
			operList.add(new SetColorOperator(new float[] { 0.502f, 0.651f, 0.871f }, null, false));

			int val = sv[i] + 1;
			// A band for 1-based row val starts val line heights below the top, less one for the
			// inset, and is then lifted by the scroll offset. With height 40, line height 12,
			// index 0 and no offset, the band spans y 27 to 39.
			Rectangle2D.Double selOpt = new Rectangle2D.Double(1, height - (val * lineHeight) - 1 + offset, width - 2, lineHeight);
			try {
				// A failure while building a band's fill is swallowed, so that band is left out
				// and the rest of the list still draws.
				operList.add(new FillPathOperator(new GeneralPath(selOpt), "f", null)); //$NON-NLS-1$
			} catch (PDFException e) {
			}
		}

		operList.add(new BeginTextOperator());

		// The font name and text color come from the field's default appearance.
		operList.add(new SetFontOperator(getFont(), formField.getDefaultAppearance().getFontName()));
		operList.add(new SetColorOperator(formField.getDefaultAppearance().getColorComponents(), formField.getDefaultAppearance().getColorSpace(), false));
		// Text starts one unit from the left near the top edge, shifted by the same scroll offset
		// as the bands. Each row moves down one line before showing its label, so the first
		// baseline lies one line below this start.
		operList.add(new SetTextMatrixOperator(new AffineTransform(1, 0, 0, 1, 1, height + font.getAscent() - 2 + offset)));

		// Rows follow the export values in order. A row whose value is in sel is drawn with a
		// single color component of 1, then reset to 0. A null label still advances the line, so
		// rows stay aligned with their highlight bands.
		Vector v = getChoiceField().getExportValues();
		if (v != null && v.size() > 0) {
			for (int i = 0; i < v.size(); i++) {
				String sProp = getChoiceField().getOptionLabel(i);

				if (sel.contains(v.get(i))) {
					operList.add(new SetColorOperator(new float[] { 1 }, null, false));
					operList.add(new MoveTextOperator(0.0, -lineHeight));
					if (sProp != null) {
						operList.add(new ShowTextOperator(createTextOperand(sProp, StandardFonts.getDefault()), null));
					}
					operList.add(new SetColorOperator(new float[] { 0 }, null, false));
				} else {
					operList.add(new MoveTextOperator(0.0, -lineHeight));
					if (sProp != null) {
						operList.add(new ShowTextOperator(createTextOperand(sProp, StandardFonts.getDefault()), null));
					}
				}
			}
		}

		operList.add(new EndTextOperator());
		operList.add(new RestoreStateOperator());
		operList.add(new EndMarkedContentOperator());

		return operList;
	}

	private void replaceContentStream(Vector oper) throws PDFException {
		FieldComponent fc = getFieldComponent();

		if (fc == null) {
			return;
		}

		// Works on the field component's parsed operator list in place; when there is no
		// component, the method returns without changes.
		StreamContent apc = (StreamContent) fc.getStream();

		Vector opList = apc.getOperators();
		if (opList == null) {
			opList = new Vector();
		}

		// findMarkers gives the positions of the marked-content start and end, and everything
		// between them inclusive is removed. For example, bmcIndex 2 and emcIndex 9 remove 8
		// operators starting at index 2. If no start was found, the whole list is cleared and the
		// new operators go at the front.
		Hashtable hOper = findMarkers(opList);

		// remove old operators
		int idx = PdfUtils.getInt(hOper.get("bmcIndex")); //$NON-NLS-1$
		int cnt = PdfUtils.getInt(hOper.get("emcIndex")); //$NON-NLS-1$
		cnt = (cnt - idx) + 1;

		if (idx > -1) {
			while (cnt > 0) {
				opList.remove(idx);
				cnt--;
			}
		} else {
			opList.clear();
			idx = 0;
		}

		//insert new ops
		PdfUtils.insertAll(opList, oper, idx);
	}

	/**
	 * utility function to write the new appearance stream
	 */
	public void writeAppearanceStream(PdfDictionary dict, PdfDictionary resources, Vector oper) throws PDFException {

		if (dict == null)
			return;

		PdfDictionary ap = (PdfDictionary) dict.get("AP"); //$NON-NLS-1$
		if (ap == null) {
			ap = new PdfDictionary();
			dict.put("AP", ap); //$NON-NLS-1$
		}

		PdfObject app = ap.get("N"); //$NON-NLS-1$

		// A new stream's BBox size is Rect's upper-right minus its lower-left corner, so [10 20
		// 110 80] gives 100 by 60.
		OperandArray oRect = (OperandArray) dict.get("Rect"); //$NON-NLS-1$
		double width = PdfUtils.getDouble(oRect.get(2)) - PdfUtils.getDouble(oRect.get(0));
		double height = PdfUtils.getDouble(oRect.get(3)) - PdfUtils.getDouble(oRect.get(1));

		ContentWriter cw = new ContentWriter();
		// Operators are serialized once up front. The bytes then either become a whole new stream
		// or are spliced into an existing one.
		for (int i = 0; i < oper.size(); ++i) {
			((PdfOperator) oper.get(i)).write(cw);
		}

		// A new normal appearance gets a BBox at the origin, a copy of the resources and the
		// serialized operators as its only content.
		if (app == null) {
			PdfStream stream = new PdfStream();
			OperandArray bbox = new OperandArray();
			bbox.add(new PdfNumber(0.0));
			bbox.add(new PdfNumber(0.0));
			bbox.add(new PdfNumber(width));
			bbox.add(new PdfNumber(height));
			stream.put("BBox", bbox); //$NON-NLS-1$
			if (resources != null) {
				stream.put("Resources", resources.copy()); //$NON-NLS-1$
			}
			stream.setBytes(cw.toByteArray());

			ap.putDirect("N", stream); //$NON-NLS-1$
		} else if (app != null && app instanceof PdfStream) {
			PdfStream aps = (PdfStream) app;

			byte[] content = aps.getBytes();
			applyResources(aps, resources);

			// Decoding as ISO-8859-1 matches TextEncoder (one byte per char), so the kept parts stay byte for byte.
			String sContent = new String(content, StandardCharsets.ISO_8859_1);
			// Splice: content before the first /Tx is kept, then the new operators, then whatever
			// follows the last EMC. Without /Tx the old content is replaced entirely; without EMC
			// the tail is dropped.
			int bmc = sContent.indexOf("/Tx"); //$NON-NLS-1$
			int emc = sContent.lastIndexOf("EMC"); //$NON-NLS-1$

			ByteBuilder bb = new ByteBuilder(512);
			if (bmc < 0) {
				bb.append(cw.toByteArray());
			} else {
				bb.append(TextEncoder.encode(sContent.substring(0, bmc)));
				bb.append(cw.toByteArray());
				if (emc != -1) {
					bb.append(TextEncoder.encode(sContent.substring(emc + 3, sContent.length())));
				}
			}

			aps.setBytes(bb.toByteArray());
		}
	}

	public void refreshAppearance() throws PDFException {
		// A missing selection is passed as an empty vector, so the list is still drawn, just with
		// no highlighted rows.
		Vector o = buildContentOperators(getChoiceField().getSelectedValues() != null ? getChoiceField().getSelectedValues() : new Vector());

		if (dictionary != null) {
			PdfDictionary resources = getFormField().getAcroForm().getDefaultResources();
			writeAppearanceStream(dictionary, resources, o);
		}

		// The dictionary's stream is written first, then the component's in-memory operators are
		// updated with the same list.
		replaceContentStream(o);
	}

	public ChoiceField getChoiceField() {
		return (ChoiceField) formField;
	}

	protected void loadFromDictionary(PdfDictionary dictionary, FontLoader fontLoader, ParseContext parseContext, double dblRotation) throws PDFException {

		// The AS entry, when present, sets the appearance state name.
		PdfName state = (PdfName) dictionary.get("AS"); //$NON-NLS-1$
		if (state != null)
			appearanceState = state.getName();

		PdfDictionary resources = null;
		if (fontLoader != null)
			resources = fontLoader.loadResources(null, false);
		ChoiceField chioce = (ChoiceField) getFormField();
		PdfDictionary ap = (PdfDictionary) dictionary.get("AP"); //$NON-NLS-1$
		// No selection always regenerates the appearance. A selection regenerates it only when AP
		// is missing or the form asks for appearances; otherwise the existing AP stays untouched.
		if (chioce.getSelectedValues() == null || chioce.getSelectedValues().size() == 0) {
			writeAppearanceStream(dictionary, resources, buildContentOperators(new Vector()));
		} else if (ap == null || getFormField().getAcroForm().needAppearances()) {
			writeAppearanceStream(dictionary, resources, buildContentOperators(chioce.getSelectedValues()));
		}
	}
}
