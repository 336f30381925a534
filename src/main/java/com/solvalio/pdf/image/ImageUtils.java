package com.solvalio.pdf.image;

import com.solvalio.pdf.imaging.ImageConverter;

import java.awt.image.BufferedImage;

/**
 * Image helpers for rendered pages.
 */
public class ImageUtils {
	/**
	 * Same as {@link ImageConverter#convert(BufferedImage)}.
	 * 
	 * @param image
	 *            the rendered page.
	 * @return the RGB image.
	 */
	public static BufferedImage convert(BufferedImage image) {
		return ImageConverter.convert(image);
	}
}
