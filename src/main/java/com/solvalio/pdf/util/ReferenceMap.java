package com.solvalio.pdf.util;

import java.util.HashMap;

/**
 * Objects made from a document, kept by the reference of the object they were made from.
 */
public class ReferenceMap {
	private final HashMap<Object, Object> map = new HashMap<Object, Object>();

	public ReferenceMap() {
	}

	/**
	 * @return the value kept for the reference, or null
	 */
	public synchronized Object get(Object reference) {
		return map.get(reference);
	}

	public synchronized void put(Object reference, Object value) {
		map.put(reference, value);
	}
}
