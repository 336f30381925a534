package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.choice.FormField;

/**
 * Widget of a signature field.
 */
public abstract class SignatureWidget extends BaseWidget {

	public SignatureWidget(double scale, FormField field, DocumentContext context) {
		super(scale, field, context);
	}

	/**
	 * @return the signature field of this widget, or null when its field is not one
	 */
	public SignatureField getSignatureField() {
		return field instanceof SignatureField ? (SignatureField) field : null;
	}

	/**
	 * Rebuilds the appearance of the widget from the signature.
	 */
	public abstract void refreshAppearance();
}
