package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;

/**
 * Something that can write itself to a content stream
 */
public interface StreamWritable {
	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter);
}
