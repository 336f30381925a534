package com.solvalio.pdf.annotations;

import javax.swing.JComponent;

/**
 * Something shown on a page by a Swing component: the viewer is told about it when it is added,
 * positioned or removed.
 */
public interface AnnotationHolder {
	/**
	 * @return the component that shows it, or null while it has none
	 */
	public JComponent getComponent();
}
