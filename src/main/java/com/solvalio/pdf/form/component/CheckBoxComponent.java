package com.solvalio.pdf.form.component;

import com.solvalio.pdf.annotation.CheckBoxWidget;
import com.solvalio.pdf.annotation.component.FieldComponent;
import com.solvalio.viewer.form.FormAdjuster;

import java.awt.geom.Point2D;

/**
 * Component that shows a check box widget on a page and toggles it.
 */
public class CheckBoxComponent extends FieldComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * @param widget
	 *            the check box widget
	 * @param location
	 *            the location of the page in the view
	 * @param adjuster
	 *            places the component on the page
	 */
	public CheckBoxComponent(CheckBoxWidget widget, Point2D location, FormAdjuster adjuster) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
