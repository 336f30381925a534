package com.solvalio.font.layout;

import com.solvalio.pdf.font.loader.FontLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The encoding of a composite font: the CMap that reads character codes of one or more bytes
 * from a string and maps them to CIDs. Predefined maps are loaded through CMapLoader.
 */
public class EncodingCMap extends CMap {
	/**
	 * Parse an embedded encoding CMap from its decoded stream data.
	 * 
	 * @throws FontLoader.FontLoadException
	 *             if the data is not a CMap, so that the font is substituted
	 */
	public EncodingCMap(byte[] data) throws FontLoader.FontLoadException {
		super(parseEmbedded(data));
	}

	private static org.apache.fontbox.cmap.CMap parseEmbedded(byte[] data) throws FontLoader.FontLoadException {
		try {
			return parse(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new FontLoader.FontLoadException("Couldn't read embedded CMap: " + e.getMessage(), e);
		}
	}

	/**
	 * Wrap a map parsed by fontbox.
	 */
	protected EncodingCMap(org.apache.fontbox.cmap.CMap cmap) {
		super(cmap);
	}

	/**
	 * True for the Identity-H and Identity-V maps, whose codes are the CIDs.
	 */
	public boolean isIdentity() {
		String name = getName();
		return name != null && name.startsWith("Identity-");
	}

	/**
	 * Read the character codes of a string, following the code space ranges of the map.
	 * 
	 * @param text
	 *            the string, one byte per char
	 * @return the codes
	 */
	public int[] readCodes(char[] text) {
		byte[] bytes = new byte[text.length];
		for (int i = 0; i < text.length; i++)
			bytes[i] = (byte) text[i];
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		int[] codes = new int[text.length];
		int count = 0;
		try {
			while (in.available() > 0)
				codes[count++] = cmap.readCode(in);
		} catch (IOException e) {
			// a byte array stream does not fail; keep the codes read so far
		}
		int[] result = new int[count];
		System.arraycopy(codes, 0, result, 0, count);
		return result;
	}
}
