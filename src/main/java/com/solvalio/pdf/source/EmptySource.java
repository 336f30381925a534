package com.solvalio.pdf.source;

/**
 * The source of a new document, which has no bytes to read.
 */
public class EmptySource extends DocumentSource {

	public EmptySource() {
		super(new byte[0]);
	}
}
