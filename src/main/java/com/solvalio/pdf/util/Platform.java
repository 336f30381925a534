package com.solvalio.pdf.util;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Platform services of the desktop: browsing to links and opening files with their application.
 */
public class Platform {

	/**
	 * Returns true on macOS.
	 */
	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Opens a link in the browser of the desktop.
	 * 
	 * @param parent
	 *            the component asking, for messages
	 */
	public static void browse(String uri, Component parent) throws IOException, URISyntaxException {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			throw new IOException("No browser available to open " + uri); //$NON-NLS-1$
		}
		Desktop.getDesktop().browse(new URI(uri));
	}

	/**
	 * Opens a file with the application the desktop associates with it.
	 * 
	 * @param parent
	 *            the component asking, for messages
	 */
	public static void open(File file, Component parent) throws IOException {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			throw new IOException("No application available to open " + file); //$NON-NLS-1$
		}
		Desktop.getDesktop().open(file);
	}
}
