package com.solvalio.pdf.util;

import com.solvalio.pdf.source.DocumentSource;

import java.io.File;

/**
 * File path helpers for file specifications: paths relative to a document, and back.
 */
public class PathUtils {
	private PathUtils() {
	}

	/**
	 * Get the directory of a file path
	 * 
	 * @param path
	 *            the file path
	 * @return the parent directory, or null if the path is null or has none
	 */
	public static String getParentPath(String path) {
		if (path == null)
			return null;
		return new File(path).getParent();
	}

	/**
	 * Resolve a file name against a base directory. An absolute name, or any name when there is no
	 * base directory, is returned as it is.
	 * 
	 * @param fileName
	 *            the file name, absolute or relative
	 * @param basePath
	 *            the base directory, or null
	 * @return the resolved path, or null if the file name is null
	 */
	public static String resolve(String fileName, String basePath) {
		if (fileName == null)
			return null;
		File file = new File(fileName);
		if (file.isAbsolute() || basePath == null)
			return file.getPath();
		return new File(basePath, fileName).getPath();
	}

	/**
	 * Get the path of a document's file relative to the directory of another file, with / as the
	 * separator (e.g. "../docs/a.pdf")
	 * 
	 * @param from
	 *            the file whose directory the path starts from
	 * @param source
	 *            the document source
	 * @return the relative path; the absolute path when the two are on different roots; null when
	 *         the source is not a file
	 */
	public static String relativePath(File from, DocumentSource source) {
		File target = source != null ? source.getFile() : null;
		if (target == null)
			return null;

		File base = from.getAbsoluteFile().getParentFile();
		if (base == null)
			return target.getAbsolutePath().replace(File.separatorChar, '/');

		try {
			return base.toPath().normalize().relativize(target.getAbsoluteFile().toPath().normalize()).toString().replace(File.separatorChar, '/');
		} catch (IllegalArgumentException e) {
			// Paths on different roots (e.g. drives) cannot be made relative to each other.
			return target.getAbsolutePath().replace(File.separatorChar, '/');
		}
	}
}
