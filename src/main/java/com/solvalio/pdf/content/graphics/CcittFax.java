package com.solvalio.pdf.content.graphics;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Decodes CCITT fax data (Group 3 and Group 4) of images: the data is given to the TIFF reader of
 * ImageIO in a TIFF file made around it.
 */
class CcittFax {
	private CcittFax() {
	}

	/**
	 * Decode CCITT fax data
	 * 
	 * @param data
	 *            the encoded data
	 * @param parms
	 *            the DecodeParms of the CCITTFaxDecode filter
	 * @param width
	 *            the image width
	 * @param height
	 *            the image height
	 * @return rows of 1-bit samples, each row padded to a byte, with black as the BlackIs1 entry
	 *         says (0 by default)
	 * @throws PDFException
	 *             if the parameters are malformed
	 * @throws IOException
	 *             if the data cannot be decoded
	 */
	static byte[] decode(byte[] data, PdfDictionary parms, int width, int height) throws PDFException, IOException {
		int k = intValue(parms.get("K"), 0); //$NON-NLS-1$
		int columns = intValue(parms.get("Columns"), width); //$NON-NLS-1$
		int rows = intValue(parms.get("Rows"), height); //$NON-NLS-1$
		if (rows <= 0)
			rows = height;
		boolean blackIs1 = PdfFunction.isTrue(parms.get("BlackIs1")); //$NON-NLS-1$
		boolean byteAlign = PdfFunction.isTrue(parms.get("EncodedByteAlign")); //$NON-NLS-1$
		int compression = k < 0 ? 4 : 3;
		int options = k > 0 ? 1 : 0;
		if (byteAlign && k >= 0)
			options |= 4;
		int[][] tags = { { 256, 4, columns }, { 257, 4, rows }, { 258, 3, 1 }, { 259, 3, compression }, { 262, 3, 0 }, { 266, 3, 1 },
				{ 273, 4, 0 }, { 277, 3, 1 }, { 278, 4, rows }, { 279, 4, data.length }, { compression == 4 ? 293 : 292, 4, options } };
		int dataOffset = 8 + 2 + tags.length * 12 + 4;
		tags[6][2] = dataOffset;
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		tiff.write(new byte[] { 'I', 'I', 42, 0, 8, 0, 0, 0 });
		short16(tiff, tags.length);
		for (int i = 0; i < tags.length; i++) {
			short16(tiff, tags[i][0]);
			short16(tiff, tags[i][1]);
			int32(tiff, 1);
			if (tags[i][1] == 3) {
				short16(tiff, tags[i][2]);
				short16(tiff, 0);
			} else
				int32(tiff, tags[i][2]);
		}
		int32(tiff, 0);
		tiff.write(data);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(tiff.toByteArray()));
		if (img == null)
			throw new IOException("No TIFF reader for CCITT fax data"); //$NON-NLS-1$
		int rowBytes = (width + 7) / 8;
		byte[] out = new byte[rowBytes * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				boolean black = x < img.getWidth() && y < img.getHeight() && (img.getRGB(x, y) & 0xff) < 128;
				if (black == blackIs1)
					out[y * rowBytes + (x >> 3)] |= 0x80 >> (x & 7);
			}
		return out;
	}

	private static int intValue(PdfObject obj, int def) {
		return obj != null ? obj.intValue() : def;
	}

	private static void short16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		short16(out, v & 0xffff);
		short16(out, (v >>> 16) & 0xffff);
	}
}
