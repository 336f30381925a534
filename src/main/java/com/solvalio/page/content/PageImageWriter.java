package com.solvalio.page.content;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a rendered page as an image file: a PNG, as RasterWriter does.
 */
public class PageImageWriter {
	/**
	 * Writes the image with the given resolution recorded in the file.
	 * 
	 * @param out
	 *            the stream to write to; it is not closed.
	 * @param image
	 *            the rendered page.
	 * @param xdpi
	 *            the horizontal resolution, in dots per inch.
	 * @param ydpi
	 *            the vertical resolution, in dots per inch.
	 * @throws IOException
	 */
	public static void write(OutputStream out, BufferedImage image, int xdpi, int ydpi) throws IOException {
		RasterWriter.write(out, image, xdpi, ydpi);
	}
}
