package com.solvalio.pdf.annotation;

import com.solvalio.font.layout.Font2;
import com.solvalio.core.model.AppearanceContent;
import com.solvalio.core.model.FormParser;
import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.ComponentProvider;
import com.solvalio.pdf.annotation.component.FieldComponent;
import com.solvalio.pdf.annotation.component.TextFieldComponent;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.operators.BeginMarkedContentOperator;
import com.solvalio.pdf.content.operators.BeginTextOperator;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.EndMarkedContentOperator;
import com.solvalio.pdf.content.operators.EndPathOperator;
import com.solvalio.pdf.content.operators.EndTextOperator;
import com.solvalio.pdf.content.operators.MoveTextOperator;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.SetColorOperator;
import com.solvalio.pdf.content.operators.SetFontOperator;
import com.solvalio.pdf.content.operators.ShowTextOperator;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.document.context.FontSource;
import com.solvalio.pdf.form.fields.FormContext;
import com.solvalio.pdf.form.fields.TextFormField;
import com.solvalio.pdf.objects.ContentStreamWriter;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.AffineResult;
import com.solvalio.pdf.util.ByteBuilder;
import com.solvalio.pdf.util.PdfUtils;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Widget for a text form field. Its appearance is a "Tx" marked-content block that is rebuilt from
 * the field value, both as in-memory operators and in the annotation's normal appearance stream.
 */
public class TextFieldAnnotation extends AbstractWidget implements ComponentProvider {
	/**
	 * Creates a new TextFieldAnnotation. Sets default values
	 * 
	 * @param rotation
	 *            Set the rotation of the field
	 * @param fc
	 *            The form context of the field
	 * @param dc
	 *            The document context holding the annotation
	 */

	public TextFieldAnnotation(double rotation, FormContext fc, DocumentContext dc) {
		super(rotation, fc, dc);
		// New text fields get a default border width of 1.0.
		setBorderWidth(1.0);
	}

	/**
	 * @return A text field component to represent the field on the page
	 */
	public JComponent createComponent(Point2D pt, ViewContext vc) {
		return new TextFieldComponent(this, pt, vc);
	}

	/**
	 * Create the appearance content of the text field. It shows the given
	 * value, clipped to the bounds of the widget.
	 * 
	 * @param value
	 *            User value of the text field
	 * @param width
	 *            Width of the widget
	 * @param height
	 *            Height of the widget
	 */
	@SuppressWarnings("boxing")
	private Vector buildContent(String value, double width, double height) {
		
		Vector content = new Vector();

		BeginMarkedContentOperator BMCOperator = new BeginMarkedContentOperator("Tx");
		content.add(BMCOperator);

		// The clip starts one unit in from the origin and is inset one unit from the far edges too.
		Rectangle2D.Double rect = new Rectangle2D.Double(1.0, 1.0, width - 2, height - 2);

		// build text field clipping
		GeneralPath path = new GeneralPath(rect);
		// W followed by n sets the clip without painting the path. It must come before the text
		// operators or the text would not be clipped.
		PathOperator WOperator = new PathOperator(path, "W"); //$NON-NLS-1$
		content.add(WOperator);
		EndPathOperator nOperator = new EndPathOperator();
		content.add(nOperator);

		BeginTextOperator BTOperator = new BeginTextOperator();
		content.add(BTOperator);

		// build text field font
		SetFontOperator TfOperator = new SetFontOperator(getFont(), (field.getAppearanceInfo().getFontName()));
		content.add(TfOperator);
		SetColorOperator colorOperator = new SetColorOperator(field.getAppearanceInfo().getColorComponents(), field.getAppearanceInfo().getColorSpace(), false);
		content.add(colorOperator);

		// For an empty value no move or show operator is written, so the block holds only the
		// clip, font and colour.
		if (!PdfUtils.isEmpty(value)) {

			Point2D textOrigin = computeTextOrigin(value, getFont(), width, height, getAlignment());
			MoveTextOperator TDOperator = new MoveTextOperator(textOrigin.getX(), textOrigin.getY());
			content.add(TDOperator);

			ShowTextOperator tjOperator = new ShowTextOperator(encodeForFont(value, getFont()), null);
			content.add(tjOperator);
		}

		EndTextOperator ETOperator = new EndTextOperator();
		content.add(ETOperator);

		EndMarkedContentOperator EMCOperator = new EndMarkedContentOperator();
		content.add(EMCOperator);

		return content;
	}
	
	public TextFormField getFormField(){
		return (TextFormField) field;
	}

	public void updateAppearance() throws PDFException {
		TextFormField wfield = getFormField();

		AffineResult tr = PdfUtils.rotateBounds(Math.toRadians(getRotation()), getBounds());

		// Rotated bounds can have negative extents, so abs gives usable sizes.
		Vector content = buildContent(toDisplayText(wfield.formatValue(wfield.getValue())), Math.abs(tr.size.getX()), Math.abs(tr.size.getY()));
		// The stream is written only when a dictionary exists, but the component's operators are
		// always refreshed below.
		if(annotationDict != null)
			writeAppearance(annotationDict, wfield.getAcroForm().getDefaultResources(), content);
		replaceMarkedContent(content);

	}

	/**
	 * Computes the origin of the text inside the widget for the given
	 * alignment.
	 * 
	 * @param value
	 *            Current user value
	 */

	private Point2D computeTextOrigin(String value, Font2 font, double width, double height, int alignment) {

		// compute the width of the text
		double textWidth = font.getWidth(PdfUtils.normalizeText(value).toCharArray(), new TextState());

		// compute x position of cursor
		double tx = 2;
		// RIGHT and CENTER align the text; any other value is left with 2 units of padding.
		// For width 100 and text width 40, right gives 58 and centred gives 30.
		if (alignment == SwingConstants.RIGHT) // right aligned
			tx = width - textWidth - 2;
		else if (alignment == SwingConstants.CENTER) // centered
			tx = (width - textWidth) / 2;

		// compute y position of cursor
		double ty = (height - font.getHeight() + font.getDescent()) / 2;

		// Vertical placement uses (height - font height + descent) / 2. For height 20, font height
		// 12 and descent 2 this gives 5.
		return new Point2D.Double(tx, ty);
	}

	/**
	 * Replaces existing appearance content with new appearance content
	 * 
	 * @param newContent
	 *            A vector containing the new content operators
	 */
	private void replaceMarkedContent(Vector newContent) {

		// Without an on-screen component there are no operators to update.
		FieldComponent fieldComponent = getFieldComponent();
		if (fieldComponent == null)
			return;

		AppearanceContent annot = (AppearanceContent) fieldComponent.getAppearanceContent();

		if (annot != null) {
			Vector contents = annot.getOperators();
			if (contents == null)
				contents = new Vector();

			Hashtable markedContentOffsets = findMarkedContent(contents);
			Integer bmcIndex = PdfUtils.toInt(markedContentOffsets.get("bmcIndex")); //$NON-NLS-1$
			// This counts the operators from BMC to EMC inclusive. For BMC at 3 and EMC at 7 it is
			// 5.
			int contentSize = PdfUtils.toInt(markedContentOffsets.get("emcIndex")) - bmcIndex + 1; //$NON-NLS-1$

			if (bmcIndex > -1) {
				// remove the old marked content
				Integer start = bmcIndex;
				// Removing at the same index each time works because every removal shifts the
				// following operators down into that slot.
				for (int i = 0; i < contentSize; i++)
					contents.remove((int) start);

				PdfUtils.insertAll(contents, newContent, bmcIndex);

			} else {
				// field has no marked content
				// just add entire stream
				contents.clear();
				contents.addAll(newContent);
			}
		}
	}
	
	public void writeAppearance(PdfDictionary annotationDict, PdfDictionary paramResources, Vector content) throws PDFException {
		// No annotation dictionary, then we have nothing to store the
		// appearance.
		if (annotationDict == null)
			return;
		
		// A missing AP dictionary is created, so a normal appearance can always be attached.
		PdfDictionary ap = (PdfDictionary) annotationDict.get("AP"); //$NON-NLS-1$

		if (ap == null) {
			ap = new PdfDictionary();
			annotationDict.put("AP", ap); //$NON-NLS-1$
		}

		PdfObject n = ap.get("N"); //$NON-NLS-1$
		
		PdfArray rect = (PdfArray) annotationDict.get("Rect"); //$NON-NLS-1$
		
		// Rect is [x1 y1 x2 y2]. For [10 20 110 40] this gives 100 by 20.
		double width = PdfUtils.toDouble(rect.get(2)) - PdfUtils.toDouble(rect.get(0));
		double height = PdfUtils.toDouble(rect.get(3)) - PdfUtils.toDouble(rect.get(1));
		
		ContentStreamWriter contentStream = new ContentStreamWriter();

		for (int i = 0; i < content.size(); i++) {
			ContentOperator contentOp = (ContentOperator) content.get(i);
			
			contentOp.write(contentStream);
		}
		
		// With no normal appearance, a new form stream is built with BBox 0 0 width height.
		if (n == null) {
			PdfStream appearanceForm = new PdfStream();
			PdfArray bbox = new PdfArray();
			bbox.add(new PdfNumber(0.0));
			bbox.add(new PdfNumber(0.0));
			bbox.add(new PdfNumber(width));
			bbox.add(new PdfNumber(height));
			appearanceForm.put("BBox", bbox); //$NON-NLS-1$
			
			PdfDictionary resources = null;
			
			// A duplicate of the given resources is used instead of the dictionary itself.
			if(paramResources != null)
				resources = paramResources.duplicate();
			else {
				
				// Without resources, a Type1 WinAnsi font is registered under the appearance font
				// name, so the Tf operator in the stream resolves.
				PdfDictionary font = new PdfDictionary();
				font.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
				font.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
				font.put("Name", new PdfName(getFormField().getAppearanceInfo().getFontName())); //$NON-NLS-1$
				font.put("BaseFont", new PdfName(getFont().getBaseFontName())); //$NON-NLS-1$
				font.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				
				resources = new PdfDictionary();
				
				PdfDictionary fontResources = new PdfDictionary();
				fontResources.putIndirect(getFormField().getAppearanceInfo().getFontName(), font);
				
				resources.put("Font", fontResources); //$NON-NLS-1$
			}
			appearanceForm.put("Resources", resources); //$NON-NLS-1$
			
			appearanceForm.setData(contentStream.toByteArray());
			ap.putIndirect("N", appearanceForm); //$NON-NLS-1$
		} else if (n != null && n instanceof PdfStream) {

			PdfStream appearanceForm = (PdfStream) n;

			byte[] existingContent = appearanceForm.getData();

			String asString = new String(existingContent, StandardCharsets.ISO_8859_1);

			updateResources(appearanceForm, paramResources);

			// write out new appearance
			byte[] newContent;
			// Everything before the first "/Tx" and after the last "EMC" is kept. The new block
			// starts with its own "/Tx BMC", so the old one is fully replaced.
			int startTx = asString.indexOf("/Tx"); //$NON-NLS-1$
			int endTx = asString.lastIndexOf("EMC"); //$NON-NLS-1$
			if (startTx < 0)
				// no marked content found
				newContent = contentStream.toByteArray();
			else {
				// replace marked content
				String begin = asString.substring(0, startTx);
				// The 3 skips the "EMC" keyword itself.
				String end = asString.substring(endTx + 3, asString.length());

				// append begin of previous content stream
				ByteBuilder builder = new ByteBuilder();
				builder.append(begin);

				// append the marked content
				builder.append(contentStream.toByteArray());

				// append rest of previous content stream
				builder.append(end);

				newContent = builder.toByteArray();
			}
			appearanceForm.setData(newContent);
		}
		
	}

	@Override
	protected void loadFromDictionary(PdfDictionary annotDict, FontSource fontSource, FormParser formParser, double docZoom)
			throws PDFException {
		PdfName appearanceStateObj = (PdfName) annotDict.get("AS"); //$NON-NLS-1$
		
		if (appearanceStateObj != null)
			appearanceState = appearanceStateObj.getName();
		
		PdfDictionary paramResources = null;
		
		// Without a font source the resources stay null, and writeAppearance falls back to its own
		// font dictionary.
		if (fontSource != null)
			paramResources = fontSource.getResources(null, false);

		PdfDictionary appDict = (PdfDictionary) annotDict.get("AP"); //$NON-NLS-1$
		
		// An empty value always gets a fresh blank appearance, even when one exists.
		if (PdfUtils.isEmpty(getFormField().getValue())) {
			AffineResult tr = PdfUtils.rotateBounds(Math.toRadians(getRotation()), getBounds());

			Vector content = buildContent("", Math.abs(tr.size.getX()), Math.abs(tr.size.getY()));
			
			writeAppearance(annotDict, paramResources, content);
		} else if (appDict == null || getFormField().getAcroForm().isNeedAppearances()) {
			AffineResult tr = PdfUtils.rotateBounds(Math.toRadians(getRotation()), getBounds());

			Vector content = buildContent(getFormField().getValue(), Math.abs(tr.size.getX()), Math.abs(tr.size.getY()));
			
			writeAppearance(annotDict, paramResources, content);
		}	
	}
}
