package com.solvalio.pdf.annotation;

import com.solvalio.core.view.ViewContext;

import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * An annotation that makes its own component for a view.
 */
public interface ComponentProvider {
	/**
	 * @param location
	 *            the location of the page in the view
	 * @param viewContext
	 *            the view
	 * @return the component
	 */
	public JComponent createComponent(Point2D location, ViewContext viewContext);
}
