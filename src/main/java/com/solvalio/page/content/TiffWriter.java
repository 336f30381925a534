package com.solvalio.page.content;

import com.solvalio.pdf.TIFFOptions;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes a rendered page as a single-image TIFF file, through the ImageIO TIFF writer. The
 * compression is one of that writer's types (e.g. "LZW", "PackBits", "Deflate", "JPEG",
 * "CCITT T.6"), matched without regard to case, or one of the names "G3", "G4" and "ZIP"; null,
 * "" or "None" write the pixels uncompressed. The CCITT (fax) types write a black and white image.
 */
public class TiffWriter {
	private static final String[][] ALIASES = { { "G3", "CCITT T.4" }, { "G4", "CCITT T.6" }, { "ZIP", "Deflate" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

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
		ImageWriter writer = writer();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			ImageWriteParam param = param(writer, options);
			writer.write(null, image(writer, param, image, options), param);
		} finally {
			writer.dispose();
			ios.close();
		}
	}

	/**
	 * The ImageIO TIFF writer
	 */
	static ImageWriter writer() throws IOException {
		Iterator writers = ImageIO.getImageWritersByFormatName("tiff"); //$NON-NLS-1$
		if (!writers.hasNext())
			throw new IOException("No TIFF writer"); //$NON-NLS-1$
		return (ImageWriter) writers.next();
	}

	/**
	 * The write parameters of the options' compression
	 * 
	 * @throws IllegalArgumentException
	 *             for a compression the writer does not know
	 */
	static ImageWriteParam param(ImageWriter writer, TIFFOptions options) {
		ImageWriteParam param = writer.getDefaultWriteParam();
		String name = options.getCompression();
		if (name == null || name.trim().length() == 0 || name.trim().equalsIgnoreCase("None")) //$NON-NLS-1$
			return param;
		for (int i = 0; i < ALIASES.length; i++)
			if (ALIASES[i][0].equalsIgnoreCase(name.trim()))
				name = ALIASES[i][1];
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		String[] types = param.getCompressionTypes();
		for (int i = 0; i < types.length; i++)
			if (types[i].equalsIgnoreCase(name.trim())) {
				param.setCompressionType(types[i]);
				return param;
			}
		throw new IllegalArgumentException("Unknown TIFF compression: " + options.getCompression()); //$NON-NLS-1$
	}

	/**
	 * The image as written: black and white for the CCITT types, with the resolution of the options
	 */
	static IIOImage image(ImageWriter writer, ImageWriteParam param, BufferedImage image, TIFFOptions options) throws IOException {
		if (param.getCompressionMode() == ImageWriteParam.MODE_EXPLICIT && param.getCompressionType().startsWith("CCITT") //$NON-NLS-1$
				&& image.getType() != BufferedImage.TYPE_BYTE_BINARY) {
			BufferedImage bilevel = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g = bilevel.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = bilevel;
		}
		return new IIOImage(image, null, RasterWriter.metadata(writer, param, image, options.getDPI(), options.getDPI()));
	}
}
