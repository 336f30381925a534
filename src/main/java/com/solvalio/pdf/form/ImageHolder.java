package com.solvalio.pdf.form;

import java.awt.image.BufferedImage;

/**
 * A widget that shows an image chosen by the user.
 */
public interface ImageHolder {
	public void setImage(BufferedImage image);

	/**
	 * @return true if an image is set
	 */
	public boolean hasImage();
}
