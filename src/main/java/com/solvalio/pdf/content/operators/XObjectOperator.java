package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.content.RenderContext;

/**
 * Invoke a named XObject (image or form)
 */
public class XObjectOperator implements ResourceOperator {
	private final PdfStream xObject;

	/**
	 * Constructor
	 * 
	 * @param xObject
	 *            the XObject
	 */
	public XObjectOperator(PdfStream xObject) {
		this.xObject = xObject;
	}

	/**
	 * Get the XObject invoked by this operator
	 *
	 * @return the XObject stream
	 */
	public PdfStream getXObject() {
		return xObject;
	}

	/**
	 * apply and write do nothing for this operator.
	 */
	@Override
	public void apply(RenderContext renderContext) {
	}

	@Override
	public void write(ContentWriter contentWriter) {
	}

	@Override
	public PdfOperator copy() {
		// copy() returns null, so code that copies operator lists must expect null here.
		return null;
	}

	@Override
	public String getOperator() {
		return "Do";
	}

}
