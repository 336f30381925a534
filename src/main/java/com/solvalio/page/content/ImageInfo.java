package com.solvalio.page.content;

import com.solvalio.pdf.objects.PdfReference;

/**
 * An image XObject as a page uses it: its resource name on the page, its reference and its size
 * in pixels.
 */
public class ImageInfo {
	/**
	 * The resource name of the image on the page.
	 */
	public String name;

	/**
	 * The reference of the image XObject.
	 */
	public PdfReference ref;

	/**
	 * The width of the image, in pixels.
	 */
	public int width;

	/**
	 * The height of the image, in pixels.
	 */
	public int height;
}
