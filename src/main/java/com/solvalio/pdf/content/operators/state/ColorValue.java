package com.solvalio.pdf.content.operators.state;

import com.solvalio.viewer.color.ColorSpace;

/**
 * The color space of a stroke or fill color recorded in an OperatorState. The components are
 * recorded beside it.
 */
public class ColorValue {
	protected ColorSpace colorSpace;

	/**
	 * Constructor
	 * 
	 * @param colorSpace
	 *            the color space
	 */
	public ColorValue(ColorSpace colorSpace) {
		this.colorSpace = colorSpace;
	}

	/**
	 * Get the color space
	 * 
	 * @return the ColorSpace
	 */
	public ColorSpace getColorSpace() {
		return colorSpace;
	}
}
