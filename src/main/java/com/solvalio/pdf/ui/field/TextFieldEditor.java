package com.solvalio.pdf.ui.field;

import com.solvalio.pdf.annotation.FieldWidget;
import com.solvalio.pdf.view.PageView;

import java.awt.geom.Point2D;

/**
 * Editor of single-line text fields in the viewer.
 */
public class TextFieldEditor extends FieldEditor {

	public TextFieldEditor(FieldWidget widget, Point2D location, PageView pageView) {
		super(widget, location, pageView);
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
