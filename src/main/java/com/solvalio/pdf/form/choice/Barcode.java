package com.solvalio.pdf.form.choice;

import java.awt.Graphics2D;

/**
 * A barcode that a text field shows instead of its text: the symbology and its parameters.
 */
public class Barcode {
	private final String symbology;

	/**
	 * @param symbology
	 *            the barcode symbology, e.g. "QRCode", "PDF417", "DataMatrix"
	 */
	public Barcode(String symbology) {
		this.symbology = symbology;
	}

	/**
	 * @return the barcode symbology
	 */
	public String getSymbology() {
		return symbology;
	}

	/**
	 * Draws the barcode of a value into an area, in millimetres.
	 * 
	 * @param g
	 *            the graphics, scaled to millimetres
	 * @param width
	 *            width of the area
	 * @param height
	 *            height of the area
	 * @param value
	 *            the value to encode
	 */
	public void draw(Graphics2D g, double width, double height, Object value) {
		throw new UnsupportedOperationException("PENDING Render and print PDF pages");
	}
}
