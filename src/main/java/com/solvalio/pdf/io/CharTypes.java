package com.solvalio.pdf.io;

/**
 * Character classes of the PDF syntax.
 */
public class CharTypes {

	private CharTypes() {
	}

	/**
	 * @return true for the white-space characters NUL, TAB, LF, FF, CR and SPACE
	 */
	public static boolean isWhitespace(byte b) {
		return b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32;
	}

}
