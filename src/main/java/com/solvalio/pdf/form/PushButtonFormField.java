package com.solvalio.pdf.form;

import java.util.Vector;

/**
 * A push button field: it holds no value and triggers actions.
 */
public interface PushButtonFormField {
	/**
	 * @return the widgets of the field
	 */
	public Vector getWidgets();
}
