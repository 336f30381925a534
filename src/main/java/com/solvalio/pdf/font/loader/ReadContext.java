package com.solvalio.pdf.font.loader;

/**
 * The state of reading an annotation from its dictionary.
 */
public class ReadContext {
	public ReadContext() {
	}
}
