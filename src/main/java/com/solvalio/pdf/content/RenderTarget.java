package com.solvalio.pdf.content;

import java.awt.image.BufferedImage;

/**
 * A RenderContext drawing into an image
 */
public class RenderTarget extends RenderContext {
	protected BufferedImage image;

	/**
	 * Constructor
	 * 
	 * @param image
	 *            the image to draw into
	 */
	public RenderTarget(BufferedImage image) {
		super(image);
		this.image = image;
	}

	/**
	 * Get the image drawn into
	 * 
	 * @return the image
	 */
	public BufferedImage getImage() {
		return image;
	}
}
