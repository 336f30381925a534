package com.solvalio.pdf.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A cache of objects made from a document, such as loaded fonts, by key. Values are held softly,
 * so the garbage collector may drop them when memory runs low.
 */
public class ObjectCache {
	private final HashMap<Object, SoftReference<Object>> map = new HashMap<Object, SoftReference<Object>>();

	public ObjectCache() {
	}

	/**
	 * @return the value cached under the key, or null
	 */
	public synchronized Object get(Object key) {
		SoftReference<Object> ref = map.get(key);
		if (ref == null) {
			return null;
		}
		Object value = ref.get();
		if (value == null) {
			map.remove(key);
		}
		return value;
	}

	public synchronized void put(Object key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, new SoftReference<Object>(value));
		}
	}
}
