package com.solvalio.pdf.util;

/**
 * Facts about the platform the library runs on.
 */
public class SystemInfo {

	/**
	 * Returns true on Windows.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
