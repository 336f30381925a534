package com.solvalio.pdf.content.operators;

/**
 * An operator of a content stream, as it is written: its name and its operands. Every PdfOperator is
 * one, so a list of operators can be written out through this type alone.
 */
public interface ContentOperator extends StreamWritable {
	/**
	 * Get the name of this operator as it appears in a content stream (e.g. "BT"). Operators
	 * that have no content stream form return null.
	 * 
	 * @return the operator name
	 */
	public String getOperator();
}
