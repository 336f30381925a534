package com.solvalio.pdf.objects;

/**
 * A content writer for the appearance stream of a form field.
 */
public class ContentStreamWriter extends ContentWriter {

	public ContentStreamWriter() {
	}
}
