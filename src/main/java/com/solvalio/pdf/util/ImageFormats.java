package com.solvalio.pdf.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The image formats that can be added to a document as pages.
 */
public class ImageFormats {
	/**
	 * The file extensions of those formats, in lower case.
	 */
	public static final Set EXTENSIONS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
			"jpg", "jpe", "jpeg", "tif", "tiff", "png", "gif" }))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
}
