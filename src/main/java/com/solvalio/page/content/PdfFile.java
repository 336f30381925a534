package com.solvalio.page.content;

import com.solvalio.page.ImageCompression;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.PdfUtils;

import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.imaging.ImageConverter;
import com.solvalio.pdf.util.StreamUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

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
		this(ImageConverter.toBufferedImage(image), 72, 72, 0, 0f);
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
		setResolution(xResolution, yResolution);
		if (image == null) {
			throw new PDFException("No image data."); //$NON-NLS-1$
		}
		int w = image.getWidth();
		int h = image.getHeight();
		boolean gray = image.getColorModel().getNumColorComponents() == 1;
		boolean alpha = image.getColorModel().hasAlpha();
		put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Subtype", new PdfName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Width", new PdfNumber(w)); //$NON-NLS-1$
		put("Height", new PdfNumber(h)); //$NON-NLS-1$
		put("BitsPerComponent", new PdfNumber(8)); //$NON-NLS-1$
		put("ColorSpace", new PdfName(gray ? "DeviceGray" : "DeviceRGB")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		if (compression != 0 && !alpha) {
			// lossy: the samples are kept as JPEG data
			setData(jpeg(image, gray, quality));
			put("Filter", new PdfName("DCTDecode")); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		byte[] samples = new byte[w * h * (gray ? 1 : 3)];
		byte[] mask = alpha ? new byte[w * h] : null;
		boolean translucent = false;
		for (int i = 0, k = 0; i < argb.length; i++) {
			int p = argb[i];
			if (gray) {
				samples[k++] = (byte) (p & 0xff);
			} else {
				samples[k++] = (byte) (p >> 16);
				samples[k++] = (byte) (p >> 8);
				samples[k++] = (byte) p;
			}
			if (mask != null) {
				mask[i] = (byte) (p >>> 24);
				translucent |= (p >>> 24) != 0xff;
			}
		}
		setData(samples);
		if (translucent) {
			PdfStream smask = new PdfStream();
			smask.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
			smask.put("Subtype", new PdfName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
			smask.put("Width", new PdfNumber(w)); //$NON-NLS-1$
			smask.put("Height", new PdfNumber(h)); //$NON-NLS-1$
			smask.put("BitsPerComponent", new PdfNumber(8)); //$NON-NLS-1$
			smask.put("ColorSpace", new PdfName("DeviceGray")); //$NON-NLS-1$ //$NON-NLS-2$
			smask.setData(mask);
			put("SMask", smask); //$NON-NLS-1$
		}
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
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (isJpeg(bytes)) {
			return fromJpeg(bytes);
		}
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
		Iterator readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext()) {
			in.close();
			throw new PDFException("Unknown image format: " + file.getName()); //$NON-NLS-1$
		}
		ImageReader reader = (ImageReader) readers.next();
		try {
			reader.setInput(in);
			int[] dpi = TiffUtils.getResolution(reader.getImageMetadata(0));
			return new PdfFile(reader.read(0), dpi[0], dpi[1], 0, 0f);
		} finally {
			reader.dispose();
			in.close();
		}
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
		return fromJpeg(StreamUtils.readFully(in));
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

	private static boolean isJpeg(byte[] b) {
		return b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
	}

	/**
	 * The image XObject of JPEG data, kept as it is under the DCTDecode filter; the size, the
	 * colour components and the resolution are read from the JPEG headers.
	 */
	static PdfFile fromJpeg(byte[] data) throws PDFException, IOException {
		if (!isJpeg(data)) {
			throw new PDFException("Not JPEG data."); //$NON-NLS-1$
		}
		int width = 0, height = 0, components = 3, xdpi = 72, ydpi = 72;
		boolean adobe = false;
		for (int i = 2; i + 9 < data.length;) {
			if ((data[i] & 0xff) != 0xff) {
				i++;
				continue;
			}
			int marker = data[i + 1] & 0xff;
			if (marker == 0xd8 || marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7) || marker == 0xff) {
				i += marker == 0xff ? 1 : 2;
				continue;
			}
			int len = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
			if (marker == 0xe0 && len >= 14 && data[i + 4] == 'J' && data[i + 5] == 'F' && data[i + 8] == 0) {
				int units = data[i + 11] & 0xff;
				int xd = ((data[i + 12] & 0xff) << 8) | (data[i + 13] & 0xff);
				int yd = ((data[i + 14] & 0xff) << 8) | (data[i + 15] & 0xff);
				if (units == 1 && xd > 0 && yd > 0) {
					xdpi = xd;
					ydpi = yd;
				} else if (units == 2 && xd > 0 && yd > 0) {
					xdpi = (int) Math.round(xd * 2.54);
					ydpi = (int) Math.round(yd * 2.54);
				}
			} else if (marker == 0xee && len >= 12 && data[i + 4] == 'A' && data[i + 5] == 'd') {
				adobe = true;
			} else if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
				height = ((data[i + 5] & 0xff) << 8) | (data[i + 6] & 0xff);
				width = ((data[i + 7] & 0xff) << 8) | (data[i + 8] & 0xff);
				components = data[i + 9] & 0xff;
				break;
			}
			i += 2 + len;
		}
		if (width <= 0 || height <= 0) {
			throw new PDFException("Invalid JPEG data."); //$NON-NLS-1$
		}
		PdfFile image = new PdfFile();
		image.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		image.put("Subtype", new PdfName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
		image.put("Width", new PdfNumber(width)); //$NON-NLS-1$
		image.put("Height", new PdfNumber(height)); //$NON-NLS-1$
		image.put("BitsPerComponent", new PdfNumber(8)); //$NON-NLS-1$
		image.put("ColorSpace", new PdfName(components == 1 ? "DeviceGray" : components == 4 ? "DeviceCMYK" //$NON-NLS-1$ //$NON-NLS-2$
				: "DeviceRGB")); //$NON-NLS-1$
		if (components == 4 && adobe) {
			// Adobe writes CMYK JPEG data inverted
			OperandArray decode = new OperandArray();
			for (int i = 0; i < 4; i++) {
				decode.add(new PdfNumber(1));
				decode.add(new PdfNumber(0));
			}
			image.put("Decode", decode); //$NON-NLS-1$
		}
		image.setData(data);
		image.put("Filter", new PdfName("DCTDecode")); //$NON-NLS-1$ //$NON-NLS-2$
		image.setResolution(xdpi, ydpi);
		return image;
	}

	private PdfFile() {
	}

	private static byte[] jpeg(BufferedImage image, boolean gray, float quality) throws PDFException {
		BufferedImage plain = new BufferedImage(image.getWidth(), image.getHeight(), gray ? BufferedImage.TYPE_BYTE_GRAY
				: BufferedImage.TYPE_INT_RGB);
		Graphics2D g = plain.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next(); //$NON-NLS-1$
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality > 0 && quality <= 1 ? quality : 0.75f);
			writer.write(null, new IIOImage(plain, null, null), param);
			ios.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new PDFException(e.getMessage(), e);
		} finally {
			writer.dispose();
		}
	}
}
