package com.solvalio.page.content;

import com.solvalio.page.ImageCompression;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.PdfUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image XObject built from an image or an image file, ready to be stored in a document. Its
 * size on a page follows from its size in pixels and its resolution: 72 dots per inch gives one
 * point per pixel.
 */
public class PdfFile extends PdfStream {
	/**
	 * Horizontal resolution, in dots per inch.
	 */
	private int xResolution = 72;

	/**
	 * Vertical resolution, in dots per inch.
	 */
	private int yResolution = 72;

	/**
	 * Creates the image XObject of an image.
	 * 
	 * @param image
	 *            the image.
	 * @param compression
	 *            how the image data is compressed.
	 * @throws PDFException
	 */
	public PdfFile(Image image, ImageCompression compression) throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Creates the image XObject of an image with the given resolution.
	 * 
	 * @param image
	 *            the image.
	 * @param xResolution
	 *            the horizontal resolution, in dots per inch.
	 * @param yResolution
	 *            the vertical resolution, in dots per inch.
	 * @param compression
	 *            the compression of the image data.
	 * @param quality
	 *            the quality of lossy compression, from 0 to 1.
	 * @throws PDFException
	 */
	public PdfFile(BufferedImage image, int xResolution, int yResolution, int compression, float quality)
			throws PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Creates the image XObject of an image file (JPEG data is kept as it is).
	 * 
	 * @param file
	 *            the image file.
	 * @return the image XObject.
	 * @throws PDFException
	 * @throws IOException
	 */
	public static PdfFile fromFile(File file) throws PDFException, IOException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Creates the image XObject of JPEG data read from a stream, which is not closed.
	 * 
	 * @param in
	 *            the stream.
	 * @return the image XObject.
	 * @throws PDFException
	 * @throws IOException
	 */
	public static PdfFile fromStream(InputStream in) throws PDFException, IOException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Sets the resolution, which decides the size of the image on a page.
	 * 
	 * @param xResolution
	 *            the horizontal resolution, in dots per inch.
	 * @param yResolution
	 *            the vertical resolution, in dots per inch.
	 */
	public void setResolution(int xResolution, int yResolution) {
		this.xResolution = xResolution;
		this.yResolution = yResolution;
	}

	/**
	 * @return the width of the image on a page, in points.
	 * @throws PDFException
	 */
	public double getWidth() throws PDFException {
		return PdfUtils.toInt(get("Width")) * 72.0 / xResolution; //$NON-NLS-1$
	}

	/**
	 * @return the height of the image on a page, in points.
	 * @throws PDFException
	 */
	public double getHeight() throws PDFException {
		return PdfUtils.toInt(get("Height")) * 72.0 / yResolution; //$NON-NLS-1$
	}
}
