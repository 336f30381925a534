package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Begin a marked content sequence with a property list (BDC). An optional content sequence
 * (tag OC) is applied by the parser to the operators inside it.
 */
public class MarkedContentOperator extends BeginMarkedContentOperator {
	protected PdfObject properties;

	/**
	 * Constructor
	 * 
	 * @param tag
	 *            the tag
	 * @param properties
	 *            the property list: a dictionary, or the name of a Properties resource
	 */
	public MarkedContentOperator(String tag, PdfObject properties) {
		super(tag);
		this.properties = properties;
	}

	/**
	 * Get the property list
	 * 
	 * @return a dictionary or a resource name
	 */
	public PdfObject getProperties() {
		return properties;
	}

	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperator("BDC", new PdfObject[] { new PdfName(tag), properties }); //$NON-NLS-1$
	}

	public PdfOperator copy() {
		return new MarkedContentOperator(tag, properties);
	}

	public String getOperator() {
		return "BDC"; //$NON-NLS-1$
	}
}
