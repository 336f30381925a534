package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * Sets the method of drawing line joints
 */
public class LineJoinOperator implements PdfOperator {
	protected int join;

	/**
	 * Constructor
	 * @param join the method of drawing line joints
	 */
	public LineJoinOperator(int join) {
		// The join value is stored and written as given; no range check is applied here.
		this.join = join;
	}

	/**
	 * Apply the operator: set the line join method 
	 */
	public void apply(RenderContext renderContext) {
		renderContext.setLineJoin(join);
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		// Written as a single integer operand followed by "j".
		contentWriter.writeOperator("j", join);
	}

	/**
	 * Create a copy of this operator
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new LineJoinOperator(join);
	}
	
	@Override
	public String getOperator() {
		return "j";
	}
}
