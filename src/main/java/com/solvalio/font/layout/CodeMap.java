package com.solvalio.font.layout;

import java.util.Hashtable;

/**
 * Map from character codes (CIDs) to integer values, such as the glyph widths of the W array of
 * a CID font. Codes without an entry give the default value.
 */
public class CodeMap {
	private Hashtable values = new Hashtable();
	private int defaultValue;

	public CodeMap(int defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void put(int code, int value) {
		values.put(Integer.valueOf(code), Integer.valueOf(value));
	}

	/**
	 * Value of a code, or the default value.
	 */
	public int get(int code) {
		Integer value = (Integer) values.get(Integer.valueOf(code));
		return value != null ? value.intValue() : defaultValue;
	}

	public boolean contains(int code) {
		return values.containsKey(Integer.valueOf(code));
	}

	public int getDefaultValue() {
		return defaultValue;
	}
}
