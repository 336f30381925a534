package com.solvalio.pdf.imaging;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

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

	/**
	 * @return the image as a BufferedImage (ARGB when it has to be drawn into one, after it is
	 *         fully loaded), or null when it is null or has no size
	 */
	public static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage || image == null) {
			return (BufferedImage) image;
		}
		image = new ImageIcon(image).getImage();
		int w = image.getWidth(null), h = image.getHeight(null);
		if (w <= 0 || h <= 0) {
			return null;
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
