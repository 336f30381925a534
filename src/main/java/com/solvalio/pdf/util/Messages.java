package com.solvalio.pdf.util;

/**
 * Gives access to the library's strings under the name Messages.strings; they are the strings
 * of {@link LocalizedStrings}.
 */
public class Messages {
	/** The strings of {@link LocalizedStrings}. */
	public static final LocalizedStrings strings = LocalizedStrings.INSTANCE;

	private Messages() {
	}
}
