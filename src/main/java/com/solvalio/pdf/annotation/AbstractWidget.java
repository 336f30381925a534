/*
 * Joins BaseWidget with the WidgetElement interface, passing the angle, bbox field and document
 * context straight to BaseWidget's constructor.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.WidgetElement;

public abstract class AbstractWidget extends BaseWidget implements WidgetElement {

	public AbstractWidget(double angle, FormField bbox, DocumentContext context) {
		super(angle, bbox, context);
	}
}
