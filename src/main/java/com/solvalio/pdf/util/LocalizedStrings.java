package com.solvalio.pdf.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user-visible strings of the library, read from the resource bundle
 * com/solvalio/pdf/util/strings.properties (and its localized variants). A key missing from the
 * bundle gives the key itself.
 */
public class LocalizedStrings {
	private static final String BUNDLE_NAME = "com.solvalio.pdf.util.strings"; //$NON-NLS-1$

	/** The strings. */
	public static final LocalizedStrings INSTANCE = new LocalizedStrings();
	/** The same strings as {@link #INSTANCE}. */
	public static final LocalizedStrings MESSAGES = INSTANCE;
	/** The same strings as {@link #INSTANCE}. */
	public static final LocalizedStrings messages = INSTANCE;
	/** The same strings as {@link #INSTANCE}. */
	public static final LocalizedStrings bundle = INSTANCE;
	/** The same strings as {@link #INSTANCE}. */
	public static final LocalizedStrings instance = INSTANCE;

	private static ResourceBundle resources;

	private LocalizedStrings() {
	}

	private static synchronized ResourceBundle getResources() {
		if (resources == null) {
			try {
				resources = ResourceBundle.getBundle(BUNDLE_NAME);
			} catch (MissingResourceException e) {
				return null;
			}
		}
		return resources;
	}

	/**
	 * @return the string for the key, or the key itself when the bundle has no such string
	 */
	public static String getString(String key) {
		ResourceBundle rb = getResources();
		if (rb == null || key == null) {
			return key;
		}
		try {
			return rb.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Same as {@link #getString(String)}.
	 */
	public static String get(String key) {
		return getString(key);
	}
}
