package com.solvalio.pdf.form.component;

import com.solvalio.pdf.annotation.ImageWidget;
import com.solvalio.pdf.annotation.component.FieldComponent;
import com.solvalio.viewer.form.FormAdjuster;

import java.awt.geom.Point2D;

/**
 * Component that shows an image button widget on a page and lets the user choose its image.
 */
public class ImageComponent extends FieldComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * @param widget
	 *            the image widget
	 * @param location
	 *            the location of the page in the view
	 * @param adjuster
	 *            places the component on the page
	 */
	public ImageComponent(ImageWidget widget, Point2D location, FormAdjuster adjuster) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
