package com.solvalio.page.content;

import com.solvalio.pdf.TIFFOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a rendered page as a single-image TIFF file.
 */
public class TiffWriter {
	/**
	 * Writes the image with the resolution and compression of the options.
	 * 
	 * @param out
	 *            the stream to write to; it is not closed.
	 * @param image
	 *            the rendered page.
	 * @param options
	 *            the TIFF options.
	 * @throws IOException
	 */
	public static void write(OutputStream out, BufferedImage image, TIFFOptions options) throws IOException {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}
}
