package com.solvalio.core.parser;

/**
 * State shared while the objects of a page, such as its annotations, are read from their
 * dictionaries.
 */
public class ParseContext {

	public ParseContext() {
	}
}
