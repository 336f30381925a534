package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

import java.awt.geom.GeneralPath;

/**
 * Intersect the clip with a path (W, or W* for the even-odd rule). Unlike a PathOperator with W, it is
 * complete on its own: the path is ended without painting (n) right after the clipping operator.
 */
public class ClipPathOperator extends PathOperator {
	/**
	 * Constructor
	 * 
	 * @param path
	 *            the clipping path
	 * @param operator
	 *            W or W*
	 */
	public ClipPathOperator(GeneralPath path, String operator) {
		super(path, operator);
	}

	/**
	 * Apply the operator: intersect the clip with the path
	 */
	public void apply(RenderContext renderContext) {
		renderContext.setPendingClip(path, "W*".equals(operator)); //$NON-NLS-1$
		renderContext.endPath();
	}

	/**
	 * Write the path, the clipping operator and n to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		super.write(contentWriter);
		contentWriter.writeOperatorOnly("n");
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new ClipPathOperator(new GeneralPath(path), operator);
	}
}
