package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;

/**
 * Widget of a button field whose appearance follows its state or its image: check boxes, radio
 * buttons and image buttons.
 */
public abstract class FormWidget extends ButtonWidget {

	public FormWidget(double scale, FormField field, DocumentContext context) {
		super(scale, field, context);
	}

	/**
	 * @return the appearance stream shown now: the normal appearance, or its entry for the current
	 *         state when it is a dictionary of states; null when there is none
	 */
	public Object getAppearanceStream() {
		Object n = getAppearance();
		if (n instanceof PdfStream) {
			return n;
		}
		if (n instanceof PdfDictionary && getState() != null) {
			return readEntry((PdfDictionary) n, getState());
		}
		return null;
	}

	/**
	 * Rebuilds the appearance of the widget from its current state or image.
	 */
	public void updateAppearance() {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}
}
