package com.solvalio.pdf.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter accepting directories and the files with one extension.
 */
public class ExtensionFileFilter extends FileFilter {
	private final String extension;
	private final String description;

	/**
	 * @param extension
	 *            the extension without the dot, e.g. pdf; compared ignoring case
	 * @param description
	 *            the description shown in the file chooser
	 */
	public ExtensionFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase()); //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return description;
	}
}
