package com.solvalio.page;

import java.util.Hashtable;

/**
 * Copies pages, with the objects they refer to, from one document into another.
 */
public class PageCopier {
	/**
	 * Maps the objects (references) of the source document to their copies in the target
	 * document, so that each object is copied once and the copies refer to each other.
	 */
	public static class ReferenceMap extends Hashtable {
		private static final long serialVersionUID = 1L;
	}
}
