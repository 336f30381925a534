package com.solvalio.pdf.content.operators;

import java.awt.geom.GeneralPath;

/**
 * Intersect the clip with a path: another name for ClipPathOperator
 */
public class ClipOperator extends ClipPathOperator {
	/**
	 * Constructor
	 * 
	 * @param path
	 *            the clipping path
	 * @param operator
	 *            W or W*
	 */
	public ClipOperator(GeneralPath path, String operator) {
		super(path, operator);
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new ClipOperator(new GeneralPath(path), operator);
	}
}
