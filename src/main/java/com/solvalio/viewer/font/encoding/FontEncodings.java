package com.solvalio.viewer.font.encoding;

import com.solvalio.font.layout.encoding.Encoding;

/**
 * The named font encodings.
 */
public class FontEncodings {
	/**
	 * Same as Encoding.byName.
	 */
	public static Encoding get(String name) {
		return Encoding.byName(name);
	}
}
