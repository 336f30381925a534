package com.solvalio.scripting.field;

import org.mozilla.javascript.NativeArray;

/**
 * Converts field values between their text and the values scripts see.
 */
public class ValueConverter {

	/**
	 * @return the value a script sees for a field text: a number when the text is a number, else
	 *         the text; null stays null
	 */
	public static Object toScriptValue(Object value) {
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.length() > 0) {
				try {
					double d = Double.parseDouble(s);
					if (!Double.isNaN(d) && !Double.isInfinite(d)) {
						return Double.valueOf(d);
					}
				} catch (NumberFormatException e) {
					// not a number: the text itself
				}
			}
		}
		return value;
	}

	/**
	 * @return the field text of a script value: arrays joined with commas, whole numbers without a
	 *         fraction, null as null
	 */
	public static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof NativeArray) {
			value = ((NativeArray) value).toArray();
		}
		if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < a.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(a[i] == null ? "" : toText(a[i])); //$NON-NLS-1$
			}
			return sb.toString();
		}
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return Long.toString((long) d);
			}
			return value.toString();
		}
		return value.toString();
	}
}
