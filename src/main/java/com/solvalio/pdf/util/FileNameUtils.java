package com.solvalio.pdf.util;

import java.io.File;

/**
 * File name helpers.
 */
public class FileNameUtils {

	private FileNameUtils() {
	}

	/**
	 * @return the extension of the file name without the dot, or null when it has none
	 */
	public static String getExtension(File file) {
		if (file == null) {
			return null;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return null;
		}
		return name.substring(dot + 1);
	}
}
