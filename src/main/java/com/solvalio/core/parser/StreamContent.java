package com.solvalio.core.parser;

import java.util.Vector;

/**
 * A parsed content stream: its operators in order.
 */
public class StreamContent {
	private Vector operators;

	/**
	 * @param operators
	 *            the operators of the stream; the list is kept, not copied
	 */
	public StreamContent(Vector operators) {
		this.operators = operators;
	}

	/**
	 * @return the operators, a list that can be changed in place
	 */
	public Vector getOperators() {
		return operators;
	}
}
