package com.solvalio.pdf.util;

import java.util.Collection;

/**
 * String helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return the string form of the object, or null for null
	 */
	public static String asString(Object o) {
		return o == null ? null : o.toString();
	}

	/**
	 * @return true for null and for an object whose string form is empty
	 */
	public static boolean isEmpty(Object o) {
		return o == null || o.toString().length() == 0;
	}

	/**
	 * Tests whether a string is one of a set of values: an array or a collection of strings.
	 */
	public static boolean contains(String s, Object values) {
		if (values instanceof Object[]) {
			Object[] a = (Object[]) values;
			for (int i = 0; i < a.length; i++) {
				if (a[i] != null && a[i].equals(s)) {
					return true;
				}
			}
			return false;
		}
		if (values instanceof Collection) {
			return ((Collection) values).contains(s);
		}
		return values != null && values.equals(s);
	}
}
