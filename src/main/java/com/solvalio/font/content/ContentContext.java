package com.solvalio.font.content;

/**
 * The context an appearance stream of a form field is built in.
 */
public class ContentContext {
	public ContentContext() {
	}
}
