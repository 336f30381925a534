package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.fields.TextFormField;
import com.solvalio.pdf.layout.FieldLayout;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.scripting.context.FieldContext;

/**
 * A text field as its widgets lay it out: multiline, comb and scrolling flags, the spacing of its
 * lines and its margins, and an optional barcode that replaces the text.
 */
public abstract class TextField extends TextFormField {
	/**
	 * Text field flags.
	 */
	public static final int MULTILINE_FLAG = 4096;
	public static final int PASSWORD_FLAG = 8192;
	public static final int FILE_SELECT_FLAG = 1048576;
	public static final int DO_NOT_SPELL_CHECK_FLAG = 4194304;
	public static final int DO_NOT_SCROLL_FLAG = 8388608;
	public static final int COMB_FLAG = 16777216;

	private Barcode barcode;
	private int verticalAlignment = -1;

	protected TextField(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}

	/**
	 * @return the barcode drawn instead of the text, or null
	 */
	public Barcode getBarcode() {
		return barcode;
	}

	public void setBarcode(Barcode barcode) {
		this.barcode = barcode;
	}

	public boolean isMultiline() {
		return (getFlags() & MULTILINE_FLAG) != 0;
	}

	public boolean isComb() {
		return (getFlags() & COMB_FLAG) != 0;
	}

	/**
	 * @return true unless the DoNotScroll flag is set
	 */
	public boolean isScrollEnabled() {
		return (getFlags() & DO_NOT_SCROLL_FLAG) == 0;
	}

	/**
	 * @return the vertical alignment set on the field (1 top, 3 bottom, other values centred), or
	 *         the given default when none is set
	 */
	public int getVerticalAlignment(int defaultAlignment) {
		return verticalAlignment >= 0 ? verticalAlignment : defaultAlignment;
	}

	public void setVerticalAlignment(int alignment) {
		this.verticalAlignment = alignment;
	}

	/**
	 * @return the margin of the text for the given border padding, scaled by the border scale
	 */
	public double scaleMargin(double margin) {
		return margin * FieldLayout.BORDER_SCALE;
	}

	/**
	 * @return the inset of the text from the top of the widget for the given border padding
	 */
	public double getInset(double padding) {
		return scaleMargin(padding);
	}

	/**
	 * @return the inset for the given border padding, in whole units
	 */
	public int getOffset(int padding) {
		return (int) Math.round(getInset(padding));
	}

	/**
	 * @return the distance between the baselines of two lines of text in a font with the given
	 *         line height
	 */
	public double getLineSpacing(double lineHeight) {
		return lineHeight;
	}
}
