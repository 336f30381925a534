package com.solvalio.pdf.imaging;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Converts rendered pages to the image type handed to callers.
 */
public class ImageConverter {
	/**
	 * Returns an RGB image of a rendered page: an image with an alpha channel is drawn over a
	 * white background, so parts the page left transparent come out white; an image without
	 * alpha is returned as it is.
	 * 
	 * @param image
	 *            the rendered page.
	 * @return the RGB image.
	 */
	public static BufferedImage convert(BufferedImage image) {
		if (!image.getColorModel().hasAlpha()) {
			return image;
		}

		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();

		try {
			g.setColor(Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(image, 0, 0, null);
		} finally {
			g.dispose();
		}

		return rgb;
	}
}
