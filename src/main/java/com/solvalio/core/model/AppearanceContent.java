package com.solvalio.core.model;

import java.util.Vector;

/**
 * The content of an appearance stream, parsed into operators
 */
public class AppearanceContent {
	protected Vector operators;

	/**
	 * Constructor
	 * 
	 * @param operators
	 *            the operators of the appearance
	 */
	public AppearanceContent(Vector operators) {
		this.operators = operators;
	}

	/**
	 * Get the operators of the appearance
	 * 
	 * @return the operators
	 */
	public Vector getOperators() {
		return operators;
	}
}
