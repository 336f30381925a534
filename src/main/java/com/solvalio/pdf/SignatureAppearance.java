package com.solvalio.pdf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Settings for the visible appearance of a signature field: an optional image, the text on the
 * left and right, and which parts of the signer's name are shown.
 */
public class SignatureAppearance {
	private String imageFile;
	private BufferedImage image;
	private int imagePosition;
	private float imageTransparency = 1.0f;
	private String textLeft;
	private String textRight;
	private int textOrientation;
	private boolean visibleName = true;
	private boolean visibleCommonName = true;
	private boolean visibleOrgUnit = true;
	private boolean visibleOrgName = true;
	private boolean visibleLocal = true;
	private boolean visibleState = true;
	private boolean visibleCountry = true;
	private boolean visibleEmail = true;
	private boolean visibleDate = true;
	private boolean visibleDigitallySigned = true;

	/**
	 * Creates the default appearance: no image, the signer's name on the left and every part of
	 * the distinguished name, the date and the "digitally signed by" line on the right.
	 */
	public SignatureAppearance() {
	}

	/**
	 * Creates an appearance that shows the image read from the given file.
	 * 
	 * @param imageFile
	 *            path of the image file
	 */
	public SignatureAppearance(String imageFile) {
		this.imageFile = imageFile;
	}

	/**
	 * @return the image, read from the image file the first time, or null when there is none
	 * @throws IOException
	 *             when the image file cannot be read
	 */
	public BufferedImage getImage() throws IOException {
		if (image == null && imageFile != null) {
			image = ImageIO.read(new File(imageFile));
			if (image == null) {
				throw new IOException("Unsupported image format: " + imageFile); //$NON-NLS-1$
			}
		}
		return image;
	}

	public int getImagePosition() {
		return imagePosition;
	}

	public float getImageTransparency() {
		return imageTransparency;
	}

	public String getTextLeft() {
		return textLeft;
	}

	public String getTextRight() {
		return textRight;
	}

	public int getTextOrientation() {
		return textOrientation;
	}

	public boolean isVisibleName() {
		return visibleName;
	}

	public boolean isVisibleCommonName() {
		return visibleCommonName;
	}

	public boolean isVisibleOrgUnit() {
		return visibleOrgUnit;
	}

	public boolean isVisibleOrgName() {
		return visibleOrgName;
	}

	public boolean isVisibleLocal() {
		return visibleLocal;
	}

	public boolean isVisibleState() {
		return visibleState;
	}

	public boolean isVisibleCountry() {
		return visibleCountry;
	}

	public boolean isVisibleEmail() {
		return visibleEmail;
	}

	public boolean isVisibleDate() {
		return visibleDate;
	}

	public boolean isVisibleDigitallySigned() {
		return visibleDigitallySigned;
	}
}
