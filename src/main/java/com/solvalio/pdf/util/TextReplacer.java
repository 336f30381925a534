package com.solvalio.pdf.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Replaces placeholders in a text by property values. A placeholder is ${name}, or
 * ${name:pattern} for a date value (a Calendar or a Date) formatted with a SimpleDateFormat
 * pattern. Dates without a pattern use the default date and time format. A placeholder whose
 * name has no value is left as it is.
 */
public class TextReplacer {
	/**
	 * Returns the text with its placeholders replaced.
	 * 
	 * @param text
	 *            the text, may be null.
	 * @param properties
	 *            the values by name.
	 * @return the replaced text, or null when text is null.
	 */
	public static String replace(String text, Hashtable properties) {
		if (text == null || properties == null) {
			return text;
		}

		StringBuffer sb = new StringBuffer(text.length());
		int pos = 0;

		while (pos < text.length()) {
			int start = text.indexOf("${", pos); //$NON-NLS-1$
			int end = start < 0 ? -1 : text.indexOf('}', start + 2);

			if (end < 0) {
				break;
			}

			String key = text.substring(start + 2, end);
			String pattern = null;
			int colon = key.indexOf(':');

			if (colon >= 0) {
				pattern = key.substring(colon + 1);
				key = key.substring(0, colon);
			}

			sb.append(text, pos, start);

			Object value = properties.get(key);
			if (value == null) {
				sb.append(text, start, end + 1);
			} else {
				sb.append(format(value, pattern));
			}

			pos = end + 1;
		}

		sb.append(text.substring(pos));

		return sb.toString();
	}

	private static String format(Object value, String pattern) {
		Date date = null;

		if (value instanceof Calendar) {
			date = ((Calendar) value).getTime();
		} else if (value instanceof Date) {
			date = (Date) value;
		}

		if (date == null) {
			return String.valueOf(value);
		}

		DateFormat df;
		try {
			df = pattern == null ? DateFormat.getDateTimeInstance() : new SimpleDateFormat(pattern);
		} catch (IllegalArgumentException e) {
			df = DateFormat.getDateTimeInstance();
		}

		return df.format(date);
	}
}
