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
	 * Draws the barcode of a value into an area, in millimetres. The Code128 symbology is drawn;
	 * others are not supported.
	 * 
	 * @param g
	 *            the graphics, scaled to millimetres
	 * @param width
	 *            width of the area
	 * @param height
	 *            height of the area
	 * @param value
	 *            the value to encode
	 * @throws IllegalArgumentException
	 *             if the symbology is not supported or the value cannot be encoded
	 */
	public void draw(Graphics2D g, double width, double height, Object value) {
		if (!"code128".equalsIgnoreCase(symbology.replace(" ", ""))) //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalArgumentException("Unsupported barcode symbology: " + symbology); //$NON-NLS-1$
		String text = value != null ? value.toString() : ""; //$NON-NLS-1$
		// Code 128, code set B: start, the characters, the checksum (modulo 103) and stop.
		int[] codes = new int[text.length() + 2];
		codes[0] = 104;
		int sum = 104;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 32 || c > 127)
				throw new IllegalArgumentException("Character not in Code 128 set B: " + c); //$NON-NLS-1$
			codes[i + 1] = c - 32;
			sum += (i + 1) * (c - 32);
		}
		codes[codes.length - 1] = sum % 103;
		StringBuffer widths = new StringBuffer();
		for (int i = 0; i < codes.length; i++)
			widths.append(CODE128.substring(codes[i] * 6, codes[i] * 6 + 6));
		widths.append("2331112"); //$NON-NLS-1$
		// A quiet zone of 10 modules on each side.
		double module = width / (codes.length * 11 + 13 + 20);
		double x = 10 * module;
		for (int i = 0; i < widths.length(); i++) {
			double w = (widths.charAt(i) - '0') * module;
			if (i % 2 == 0)
				g.fill(new java.awt.geom.Rectangle2D.Double(x, 0, w, height));
			x += w;
		}
	}

	/**
	 * The bar and space widths of the Code 128 values 0 to 105, six digits each
	 */
	private static final String CODE128 = "212222222122222221121223121322131222122213122312132212221213221312231212112232122132122231113222" //$NON-NLS-1$
			+ "123122123221223211221132221231213212223112312131311222321122321221312212322112322211212123212321" //$NON-NLS-1$
			+ "232121111323131123131321112313132113132311211313231113231311112133112331132131113123113321133121" //$NON-NLS-1$
			+ "313121211331231131213113213311213131311123311321331121312113312311332111314111221411431111111224" //$NON-NLS-1$
			+ "111422121124121421141122141221112214112412122114122411142112142211241211221114413111241112134111" //$NON-NLS-1$
			+ "111242121142121241114212124112124211411212421112421211212141214121412121111143111341131141114113" //$NON-NLS-1$
			+ "114311411113411311113141114131311141411131211412211214211232"; //$NON-NLS-1$
}
