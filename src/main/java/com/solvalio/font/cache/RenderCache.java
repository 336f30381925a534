package com.solvalio.font.cache;

/**
 * Cache of objects built while rendering a document (decoded images, parsed forms), shared by the
 * renderers of its pages.
 */
public class RenderCache {
	public RenderCache() {
	}
}
