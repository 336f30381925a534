package com.solvalio.font.layout;

/**
 * The widths of a CID font, in thousandths of the font size: the default width (DW), the widths
 * of the W array, the missing width of the descriptor, and the vertical metrics of DW2 (origin y
 * and vertical displacement).
 */
public class CidWidths {
	public int defaultWidth = 1000;
	public CodeMap widths;
	public int missingWidth = 1000;
	public int verticalOriginY = 880;
	public int verticalDisplacement = -1000;

	public CidWidths() {
	}

	/**
	 * Width of a CID in thousandths of the font size.
	 */
	public int getWidth(int cid) {
		if (widths != null && widths.contains(cid))
			return widths.get(cid);
		return defaultWidth;
	}
}
