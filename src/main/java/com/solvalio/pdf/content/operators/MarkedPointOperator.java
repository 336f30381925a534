package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Mark a point of the content (MP, or DP with a property list). It does not change drawing.
 */
public class MarkedPointOperator implements PdfOperator {
	protected String tag;
	protected PdfObject properties;

	/**
	 * Constructor
	 * 
	 * @param tag
	 *            the tag
	 * @param properties
	 *            the property list for DP, null for MP
	 */
	public MarkedPointOperator(String tag, PdfObject properties) {
		this.tag = tag;
		this.properties = properties;
	}

	/**
	 * Apply the operator: nothing to do
	 */
	public void apply(RenderContext renderContext) {
	}

	public void write(ContentWriter contentWriter) {
		if (properties == null)
			contentWriter.writeOperator("MP", new PdfName(tag)); //$NON-NLS-1$
		else
			contentWriter.writeOperator("DP", new PdfObject[] { new PdfName(tag), properties }); //$NON-NLS-1$
	}

	public PdfOperator copy() {
		return new MarkedPointOperator(tag, properties);
	}

	public String getOperator() {
		return properties == null ? "MP" : "DP"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
