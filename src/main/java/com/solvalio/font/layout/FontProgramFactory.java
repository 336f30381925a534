package com.solvalio.font.layout;

import com.solvalio.font.layout.program.FontProgram;
import com.solvalio.pdf.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Builds the font programs that stand in for the fonts of the CJK character collections from
 * font resources on the class path. The library ships no such resources, so no program is found
 * and the installed fonts are used instead.
 */
public class FontProgramFactory {
	/**
	 * A CJK font program read from a font resource.
	 * 
	 * @param resourcePath
	 *            path of the font resource
	 * @param sansSerif
	 *            true for the sans-serif variant
	 * @param cmap
	 *            character table of the collection
	 * @param provider
	 *            program that supplies the glyphs the resource lacks
	 * @return the program, or null when there is no such resource
	 * @throws IOException
	 *             if the resource is not a font program
	 */
	public static FontProgram loadResourceFont(String resourcePath, boolean sansSerif, char[] cmap, FontProgram provider) throws IOException {
		InputStream in = FontProgramFactory.class.getResourceAsStream(resourcePath);
		if (in == null)
			return null;
		try {
			return new FontProgram(ByteBuffer.wrap(StreamUtils.readFully(in)));
		} finally {
			in.close();
		}
	}
}
