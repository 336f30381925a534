package com.solvalio.pdf.annotation;

import java.util.Vector;

/**
 * An annotation that offers a list of items to choose from, such as the stamps.
 */
public interface ItemProvider {
	/**
	 * @return the items
	 */
	public Vector getItems();
}
