/*
 * Replaces com.sun.image.codec.jpeg.JPEGCodec, a JDK-internal JPEG codec removed in JDK 7, with
 * the two factory methods the library calls; encoding hands on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

/**
 * Creates JPEG encoders and their parameters.
 */
public class JPEGCodec {
	private JPEGCodec() {
	}

	/**
	 * @param out
	 *            the stream the encoder writes to.
	 * @return an encoder writing to the stream.
	 */
	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}

	/**
	 * @param image
	 *            the image to encode.
	 * @return default parameters: quality 0.75, no density unit (aspect ratio 1:1).
	 */
	public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		return new JPEGEncodeParam();
	}
}
