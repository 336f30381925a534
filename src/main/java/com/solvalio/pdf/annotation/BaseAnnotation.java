package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.loader.DocumentContext;

import java.awt.Graphics2D;

/**
 * Base of the annotations that are shown by an icon or a note window, such as popups.
 */
public abstract class BaseAnnotation extends Annotation {

	public BaseAnnotation(double scale, DocumentContext context) {
		super(scale, context);
	}

	/**
	 * @return the name of the icon shown for this annotation
	 */
	public String getIconName() {
		return getDisplayName();
	}

	/**
	 * Paints the annotation through its component.
	 */
	public void paintAnnotation(Graphics2D g) {
		paintComponent(g);
	}
}
