package com.solvalio.pdf.annotation;

import com.solvalio.font.layout.Font2;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PageRenderer;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.fields.TextFormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.ui.field.FieldAppearance;

import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Widget of a text field that lays out and measures its text itself, for the in-place editors and
 * for the appearance it builds.
 */
public abstract class FieldWidget extends BaseWidget implements TextWidget {
	/**
	 * The widget dictionary; the same object as the annotation dictionary.
	 */
	protected PdfDictionary widgetDict;

	private FieldAppearance fieldAppearance;

	public FieldWidget(double scale, FormField field, DocumentContext context) {
		super(scale, field, context);
		widgetDict = dictionary;
	}

	@Override
	protected void setDictionary(PdfDictionary dict) {
		super.setDictionary(dict);
		widgetDict = dict;
	}

	/**
	 * Builds the appearance of the widget from the field value.
	 */
	public abstract void buildAppearance() throws PDFException;

	/**
	 * @return the height of one line of the field text
	 */
	public abstract double getFontLineHeight();

	/**
	 * @return the space kept between the widget border and its text
	 */
	public abstract double getTextMargin();

	/**
	 * @return the width of the character in the field font
	 */
	public abstract double measureChar(char c);

	/**
	 * @return the width of the text in the field font
	 */
	public abstract double measureString(String text);

	/**
	 * Paints the appearance of the widget without its text.
	 */
	public abstract void paintContent(Graphics2D g);

	/**
	 * Paints the text of the field.
	 */
	public abstract void paintText(Graphics2D g);

	/**
	 * @return the appearance used while the field is edited in place, or null
	 */
	public FieldAppearance getAppearance() {
		return fieldAppearance;
	}

	/**
	 * @param appearance
	 *            the appearance used while the field is edited in place
	 */
	public void setFieldAppearance(FieldAppearance appearance) {
		this.fieldAppearance = appearance;
	}

	/**
	 * Parses the normal appearance stream of the widget into the appearance painted and edited.
	 */
	void loadFieldAppearance() {
		Object n = super.getAppearance();
		if (n instanceof PdfStream) {
			DocumentContext dc = getContext() != null ? getContext() : new DocumentContext();
			try {
				fieldAppearance = new FieldAppearance(new PageRenderer(dc.createResourceContext(null, null), dc).form((PdfStream) n));
			} catch (PDFException e) {
				LicenseValidator.logDebugException(e);
			}
		}
	}

	/**
	 * @return true if the widget has an appearance to paint
	 */
	public boolean isPaintable() {
		return fieldAppearance != null || super.getAppearance() != null;
	}

	/**
	 * Same as {@link #updateResources(PdfStream, PdfDictionary)}.
	 */
	public void addResources(PdfStream stream, PdfDictionary resources) {
		updateResources(stream, resources);
	}

	/**
	 * Same as {@link #encodeForFont(String, Object)}.
	 */
	public char[] encodeText(String text, Object font) {
		return encodeForFont(text, font);
	}

	/**
	 * @return the text shown for the given value
	 */
	public String formatValue(Object value) {
		if (field instanceof TextFormField) {
			return ((TextFormField) field).formatValue(value);
		}
		return value != null ? value.toString() : ""; //$NON-NLS-1$
	}

	/**
	 * @return the line height of the field text, rounded up to whole units
	 */
	public int getFontHeight() {
		return (int) Math.ceil(getFontLineHeight());
	}

	/**
	 * Same as {@link #getAlignment()}.
	 */
	public int getTextAlignment() {
		return getAlignment();
	}

	/**
	 * @return true unless the widget or its field is read-only
	 */
	public boolean isEditable() {
		return !isReadOnly() && (field == null || !field.isReadOnly());
	}

	/**
	 * Same as {@link #getFont()}: the font the editors lay the field text out with.
	 */
	public Font2 getLayoutFont() {
		return getFont();
	}

	/**
	 * Splits a word that is wider than a line into pieces that each fit the line width. A space
	 * that overflows stays on its piece, so no piece starts with a space.
	 * 
	 * @param word
	 *            the word
	 * @param lineWidth
	 *            the width of a line
	 * @param breaks
	 *            receives a 0 (soft wrap) for every piece
	 * @return the pieces, in order
	 */
	public Vector splitWord(String word, double lineWidth, Vector breaks) {
		Vector pieces = new Vector();
		if (word == null || word.length() == 0) {
			return pieces;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(word.charAt(0));
		for (int i = 1; i < word.length(); ++i) {
			sb.append(word.charAt(i));
			if (measureString(sb.toString()) > lineWidth && word.charAt(i) != ' ') {
				pieces.add(sb.substring(0, sb.length() - 1));
				breaks.add(Integer.valueOf(0));
				sb = new StringBuffer();
				sb.append(word.charAt(i));
			}
		}
		pieces.add(sb.toString());
		breaks.add(Integer.valueOf(0));
		return pieces;
	}
}
