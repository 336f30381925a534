package com.solvalio.pdf.annotation;

import java.util.Hashtable;

/**
 * A named style of annotation (e.g. "stamp") and its properties, such as the icon name.
 */
public class AnnotationStyle {
	private final String name;
	private final Hashtable properties = new Hashtable();

	public AnnotationStyle(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the style
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value of the property, or null when it is not set
	 */
	public String getProperty(String key) {
		return (String) properties.get(key);
	}

	/**
	 * Sets a property; null removes it.
	 */
	public void setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}
}
