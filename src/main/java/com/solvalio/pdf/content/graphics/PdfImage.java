package com.solvalio.pdf.content.graphics;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.viewer.color.ColorSpace;
import com.solvalio.viewer.color.ColorSpaces;
import com.solvalio.viewer.color.DeviceGray;
import com.solvalio.viewer.color.DeviceRGB;

import java.awt.Color;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Decodes image XObjects and inline images into Java images: samples of 1, 2, 4, 8 or 16 bits in
 * any color space, JPEG, JPEG 2000, JBIG2 (through ImageIO readers) and CCITT fax data, Decode
 * arrays, stencil masks, explicit and color key masks and soft masks. Decoded images are kept while memory allows.
 */
public class PdfImage {
	private static final Map cache = Collections.synchronizedMap(new WeakHashMap());

	private PdfImage() {
	}

	/**
	 * Draw an image into the unit square of user space
	 * 
	 * @param rc
	 *            the context drawn into
	 * @param image
	 *            the image
	 * @param colorSpace
	 *            the color space, or null to read it from the image
	 * @throws PDFException
	 *             if the image is malformed
	 * @throws IOException
	 *             if its data cannot be decoded
	 */
	public static void draw(RenderContext rc, PdfStream image, ColorSpace colorSpace) throws PDFException, IOException {
		boolean interpolate = PdfFunction.isTrue(image.get("Interpolate")); //$NON-NLS-1$
		if (PdfFunction.isTrue(image.get("ImageMask"))) { //$NON-NLS-1$
			// A stencil mask paints the fill color where its samples are 0 (or 1 with Decode [1 0]).
			GraphicsState gs = rc.getContentStream().graphicsState;
			Paint paint = gs.fillPaint != null ? gs.fillPaint.getPaint(rc) : Color.black;
			Color color = paint instanceof Color ? (Color) paint : Color.black;
			rc.drawImage(stencil(image, color), interpolate);
			return;
		}
		rc.drawImage(decode(image, colorSpace), interpolate);
	}

	/**
	 * Decode an image, with its masks applied as alpha
	 * 
	 * @param image
	 *            the image
	 * @param colorSpace
	 *            the color space, or null to read it from the image
	 * @return the image: RGB, or ARGB when it has a mask
	 * @throws PDFException
	 *             if the image is malformed
	 * @throws IOException
	 *             if its data cannot be decoded
	 */
	public static BufferedImage decode(PdfStream image, ColorSpace colorSpace) throws PDFException, IOException {
		SoftReference ref = (SoftReference) cache.get(image);
		BufferedImage cached = ref != null ? (BufferedImage) ref.get() : null;
		if (cached != null)
			return cached;
		int w = intValue(image, "Width", 1); //$NON-NLS-1$
		int h = intValue(image, "Height", 1); //$NON-NLS-1$
		ColorSpace cs = colorSpace;
		if (cs == null) {
			PdfObject obj = image.get("ColorSpace"); //$NON-NLS-1$
			// JPEG 2000 data without a ColorSpace entry gives its own colors (null here)
			cs = obj != null ? ColorSpaces.create(obj, null) : "JPXDecode".equals(lastFilter(image)) ? null : DeviceGray.getInstance(); //$NON-NLS-1$
		}
		// Very large images are read at a fraction of their samples.
		int f = step(w, h);
		int[] px = samples(image, cs, w, h, f);
		w = (w + f - 1) / f;
		h = (h + f - 1) / f;
		PdfObject smask = image.get("SMask"); //$NON-NLS-1$
		PdfObject mask = image.get("Mask"); //$NON-NLS-1$
		// Opaque images stay opaque, so a printer can take them as they are.
		boolean opaque = !(smask instanceof PdfStream) && !(mask instanceof PdfStream) && !(mask instanceof PdfArray);
		BufferedImage result = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		if (smask instanceof PdfStream) {
			int[] alpha = alpha((PdfStream) smask, w, h, false);
			for (int i = 0; i < px.length; i++)
				px[i] = (px[i] & 0xffffff) | (alpha[i] << 24);
		} else if (mask instanceof PdfStream) {
			int[] alpha = alpha((PdfStream) mask, w, h, true);
			for (int i = 0; i < px.length; i++)
				px[i] = (px[i] & 0xffffff) | (alpha[i] << 24);
		} else if (mask instanceof PdfArray)
			colorKey(image, cs, (PdfArray) mask, px, f);
		result.setRGB(0, 0, w, h, px, 0, w);
		cache.put(image, new SoftReference(result));
		return result;
	}

	private static int intValue(PdfDictionary d, String key, int def) throws PDFException {
		PdfObject v = d.get(key);
		return v != null ? v.intValue() : def;
	}

	/**
	 * The sampling step that keeps an image under 16 million pixels
	 */
	private static int step(int w, int h) {
		return Math.max(1, (int) Math.ceil(Math.sqrt((double) w * h / 16e6)));
	}

	/**
	 * The colors of the image as ARGB, opaque, read every f-th sample in each direction. A null
	 * color space takes the colors of JPEG 2000 data, with no Decode.
	 */
	private static int[] samples(PdfStream image, ColorSpace cs, int w, int h, int f) throws PDFException, IOException {
		float[] decode = cs != null ? PdfFunction.floats(image.get("Decode"), null) : null; //$NON-NLS-1$
		cs = cs != null ? cs : DeviceRGB.getInstance();
		int n = cs.getNumComponents();
		int bpc = intValue(image, "BitsPerComponent", 8); //$NON-NLS-1$
		String filter = lastFilter(image);
		String format = "DCTDecode".equals(filter) ? "jpeg" : "JPXDecode".equals(filter) ? "jpeg2000" : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		byte[] jpeg = format != null ? image.getDecodedData() : null;
		int[][] tables;
		int[] px;
		int ow = (w + f - 1) / f, oh = (h + f - 1) / f;
		px = new int[ow * oh];
		if (jpeg != null) {
			Raster raster = read(format, jpeg, n, f);
			tables = tables(cs, 8, decode);
			int bands = Math.min(n, raster.getNumBands());
			int shift = Math.max(0, raster.getSampleModel().getSampleSize(0) - 8);
			int[] row = new int[raster.getWidth() * raster.getNumBands()];
			for (int y = 0; y < Math.min(oh, raster.getHeight()); y++) {
				raster.getPixels(raster.getMinX(), raster.getMinY() + y, raster.getWidth(), 1, row);
				for (int x = 0; x < Math.min(ow, raster.getWidth()); x++) {
					int p = 0;
					for (int k = 0; k < n; k++)
						p = (p << 8) | tables[k][row[x * raster.getNumBands() + Math.min(k, bands - 1)] >> shift & 0xff];
					px[y * ow + x] = p;
				}
			}
		} else {
			byte[] data = sampleData(image);
			tables = tables(cs, bpc, decode);
			long rowBits = ((long) w * n * bpc + 7) / 8 * 8;
			int mask = bpc >= 16 ? 0xffff : (1 << bpc) - 1;
			for (int y = 0; y < oh; y++)
				for (int x = 0; x < ow; x++) {
					long bit = (long) y * f * rowBits + (long) x * f * n * bpc;
					int p = 0;
					for (int k = 0; k < n; k++, bit += bpc) {
						int s = sample(data, bit, bpc) & mask;
						p = (p << 8) | tables[k][bpc == 16 ? s >> 8 : s];
					}
					px[y * ow + x] = p;
				}
		}
		if (n <= 4)
			cs.toRGB(px);
		else
			for (int i = 0; i < px.length; i++)
				px[i] = 0xff000000;
		return px;
	}

	/**
	 * Tables from a sample value to the byte of ColorSpace.toRGB(int[]) for each component, with
	 * the Decode array applied. 16-bit samples are looked up by their high byte.
	 */
	private static int[][] tables(ColorSpace cs, int bpc, float[] decode) {
		int n = cs.getNumComponents();
		int bits = Math.min(8, bpc);
		int max = (1 << bits) - 1;
		float[] d = decode != null && decode.length >= 2 * n ? decode : cs.getDefaultDecode(bpc);
		float[] range = cs.getDefaultDecode(8);
		int[][] t = new int[Math.max(1, n)][max + 1];
		for (int k = 0; k < n; k++)
			for (int s = 0; s <= max; s++) {
				double sampleMax = bpc == 16 ? 255.0 : Math.pow(2, bpc) - 1;
				double v = d[2 * k] + s * (d[2 * k + 1] - d[2 * k]) / sampleMax;
				double span = range[2 * k + 1] - range[2 * k];
				int b = (int) Math.round((v - range[2 * k]) / (span == 0 ? 1 : span) * 255);
				t[k][s] = Math.max(0, Math.min(255, b));
			}
		return t;
	}

	private static int sample(byte[] data, long bit, int bpc) {
		int at = (int) (bit >> 3);
		if (bpc == 8)
			return at < data.length ? data[at] & 0xff : 0;
		if (bpc == 16)
			return at + 1 < data.length ? ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff) : 0;
		int v = 0;
		for (int i = 0; i < bpc; i++, bit++) {
			int b = (int) (bit >> 3);
			v = (v << 1) | (b < data.length ? (data[b] >> (7 - (int) (bit & 7))) & 1 : 0);
		}
		return v;
	}

	/**
	 * The last filter of an image, whose data getDecodedData() leaves undecoded when it is an
	 * image filter (DCT, JPX, CCITT fax, JBIG2)
	 */
	private static String lastFilter(PdfStream image) throws PDFException {
		PdfObject f = image.get("Filter"); //$NON-NLS-1$
		PdfObject last = f instanceof PdfArray && ((PdfArray) f).size() > 0 ? ((PdfArray) f).get(((PdfArray) f).size() - 1) : f;
		return last instanceof PdfName ? ((PdfName) last).getName() : null;
	}

	/**
	 * The DecodeParms of the last filter
	 */
	private static PdfDictionary lastParms(PdfStream image) throws PDFException {
		PdfObject p = image.get("DecodeParms"); //$NON-NLS-1$
		if (p instanceof PdfArray && ((PdfArray) p).size() > 0)
			p = ((PdfArray) p).get(((PdfArray) p).size() - 1);
		return p instanceof PdfDictionary ? (PdfDictionary) p : new PdfDictionary();
	}

	/**
	 * The sample data of an image: its decoded data, with CCITT fax and JBIG2 data decoded to rows
	 * of 1-bit samples
	 */
	private static byte[] sampleData(PdfStream image) throws PDFException, IOException {
		if ("CCITTFaxDecode".equals(lastFilter(image))) //$NON-NLS-1$
			return CcittFax.decode(image.getDecodedData(), lastParms(image), intValue(image, "Width", 1), intValue(image, "Height", 1)); //$NON-NLS-1$ //$NON-NLS-2$
		if ("JBIG2Decode".equals(lastFilter(image))) //$NON-NLS-1$
			return jbig2(image);
		return image.getDecodedData();
	}

	/**
	 * JBIG2 data, read after the segments of its JBIG2Globals stream, as rows of 1-bit samples in
	 * which 0 is black
	 */
	private static byte[] jbig2(PdfStream image) throws PDFException, IOException {
		byte[] data = image.getDecodedData();
		PdfObject globals = lastParms(image).get("JBIG2Globals"); //$NON-NLS-1$
		if (globals instanceof PdfStream) {
			byte[] g = ((PdfStream) globals).getDecodedData();
			byte[] all = java.util.Arrays.copyOf(g, g.length + data.length);
			System.arraycopy(data, 0, all, g.length, data.length);
			data = all;
		}
		ImageReader reader = reader("jbig2", data); //$NON-NLS-1$
		try {
			BufferedImage bi = reader.read(0);
			int w = bi.getWidth(), h = bi.getHeight(), rowBytes = (w + 7) / 8;
			byte[] rows = new byte[rowBytes * h];
			int[] line = new int[w];
			for (int y = 0; y < h; y++) {
				bi.getRGB(0, y, w, 1, line, 0, w);
				for (int x = 0; x < w; x++)
					if ((line[x] & 0xff) >= 128)
						rows[y * rowBytes + (x >> 3)] |= 0x80 >> (x & 7);
			}
			return rows;
		} finally {
			close(reader);
		}
	}

	/**
	 * An ImageIO reader of a format, on the data
	 */
	private static ImageReader reader(String format, byte[] data) throws IOException {
		Iterator readers = ImageIO.getImageReadersByFormatName(format);
		if (!readers.hasNext())
			throw new IOException("No " + format + " reader"); //$NON-NLS-1$ //$NON-NLS-2$
		ImageReader reader = (ImageReader) readers.next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
		return reader;
	}

	private static void close(ImageReader reader) throws IOException {
		ImageInputStream in = (ImageInputStream) reader.getInput();
		reader.dispose();
		in.close();
	}

	/**
	 * Read JPEG or JPEG 2000 data as a raster of its components: gray or RGB for one or three, CMYK
	 * for four (converted from YCCK when the data says so)
	 */
	private static Raster read(String format, byte[] data, int components, int f) throws IOException {
		ImageReader reader = reader(format, data);
		try {
			javax.imageio.ImageReadParam param = reader.getDefaultReadParam();
			param.setSourceSubsampling(f, f, 0, 0);
			if (components != 4) {
				try {
					BufferedImage bi = reader.read(0, param);
					if (bi.getRaster().getNumBands() >= components)
						return components == 3 ? toRGBRaster(bi) : bi.getRaster();
				} catch (IIOException e) {
					// Fall back to the raw samples.
				}
			}
			Raster raster = reader.readRaster(0, param);
			if (raster.getNumBands() == 4 && adobeTransform(reader) == 2)
				raster = ycckToCmyk(raster);
			return raster;
		} finally {
			close(reader);
		}
	}

	private static Raster toRGBRaster(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		java.awt.image.WritableRaster r = Raster.createInterleavedRaster(java.awt.image.DataBuffer.TYPE_BYTE, w, h, 3, null);
		int[] line = new int[w];
		int[] samples = new int[w * 3];
		for (int y = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, line, 0, w);
			for (int x = 0; x < w; x++) {
				samples[3 * x] = (line[x] >> 16) & 0xff;
				samples[3 * x + 1] = (line[x] >> 8) & 0xff;
				samples[3 * x + 2] = line[x] & 0xff;
			}
			r.setPixels(0, y, w, 1, samples);
		}
		return r;
	}

	/**
	 * The transform flag of the Adobe marker of JPEG data: 0 none, 1 YCbCr, 2 YCCK; -1 without the
	 * marker
	 */
	private static int adobeTransform(ImageReader reader) {
		try {
			IIOMetadata meta = reader.getImageMetadata(0);
			Node root = meta.getAsTree("javax_imageio_jpeg_image_1.0"); //$NON-NLS-1$
			Node adobe = find(root, "app14Adobe"); //$NON-NLS-1$
			if (adobe == null)
				return -1;
			NamedNodeMap attrs = adobe.getAttributes();
			Node t = attrs.getNamedItem("transform"); //$NON-NLS-1$
			return t != null ? Integer.parseInt(t.getNodeValue()) : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	private static Node find(Node node, String name) {
		if (name.equals(node.getNodeName()))
			return node;
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			Node f = find(c, name);
			if (f != null)
				return f;
		}
		return null;
	}

	private static Raster ycckToCmyk(Raster in) {
		int w = in.getWidth(), h = in.getHeight();
		java.awt.image.WritableRaster out = in.createCompatibleWritableRaster(w, h);
		int[] p = new int[w * 4];
		for (int y = 0; y < h; y++) {
			in.getPixels(in.getMinX(), in.getMinY() + y, w, 1, p);
			for (int x = 0; x < w; x++) {
				double yy = p[4 * x], cb = p[4 * x + 1] - 128, cr = p[4 * x + 2] - 128;
				p[4 * x] = clamp(255 - (yy + 1.402 * cr));
				p[4 * x + 1] = clamp(255 - (yy - 0.344136 * cb - 0.714136 * cr));
				p[4 * x + 2] = clamp(255 - (yy + 1.772 * cb));
			}
			out.setPixels(0, y, w, 1, p);
		}
		return out;
	}

	private static int clamp(double v) {
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	/**
	 * The alpha of a soft mask (gray samples) or of an explicit stencil mask, scaled to the size of
	 * the image
	 */
	private static int[] alpha(PdfStream mask, int w, int h, boolean stencil) throws PDFException, IOException {
		int mw = intValue(mask, "Width", 1); //$NON-NLS-1$
		int mh = intValue(mask, "Height", 1); //$NON-NLS-1$
		int f = step(mw, mh);
		int[] m;
		if (stencil)
			m = stencilAlpha(mask, mw, mh, f);
		else {
			m = samples(mask, DeviceGray.getInstance(), mw, mh, f);
			for (int i = 0; i < m.length; i++)
				m[i] = m[i] & 0xff;
		}
		mw = (mw + f - 1) / f;
		mh = (mh + f - 1) / f;
		if (mw == w && mh == h)
			return m;
		int[] a = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				a[y * w + x] = m[(int) ((long) y * mh / h) * mw + (int) ((long) x * mw / w)];
		return a;
	}

	/**
	 * The alpha of a stencil mask: 255 where it paints, read every f-th sample in each direction
	 */
	private static int[] stencilAlpha(PdfStream mask, int w, int h, int f) throws PDFException, IOException {
		byte[] data = sampleData(mask);
		float[] d = PdfFunction.floats(mask.get("Decode"), null); //$NON-NLS-1$
		boolean inverted = d != null && d.length >= 2 && d[0] > d[1];
		int ow = (w + f - 1) / f, oh = (h + f - 1) / f;
		int[] a = new int[ow * oh];
		int rowBytes = (w + 7) / 8;
		for (int y = 0; y < oh; y++)
			for (int x = 0; x < ow; x++) {
				int at = y * f * rowBytes + (x * f >> 3);
				int bit = at < data.length ? (data[at] >> (7 - (x * f & 7))) & 1 : 1;
				a[y * ow + x] = (bit == 0) != inverted ? 255 : 0;
			}
		return a;
	}

	/**
	 * A stencil mask in a color
	 */
	private static BufferedImage stencil(PdfStream image, Color color) throws PDFException, IOException {
		int w = intValue(image, "Width", 1); //$NON-NLS-1$
		int h = intValue(image, "Height", 1); //$NON-NLS-1$
		int f = step(w, h);
		int[] a;
		SoftReference ref = (SoftReference) cache.get(image);
		a = ref != null ? (int[]) ref.get() : null;
		if (a == null) {
			a = stencilAlpha(image, w, h, f);
			cache.put(image, new SoftReference(a));
		}
		w = (w + f - 1) / f;
		h = (h + f - 1) / f;
		int rgb = color.getRGB() & 0xffffff;
		int alpha = color.getAlpha();
		int[] px = new int[a.length];
		for (int i = 0; i < px.length; i++)
			px[i] = ((a[i] * alpha / 255) << 24) | rgb;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, px, 0, w);
		return img;
	}

	/**
	 * Color key masking: pixels whose samples all fall in the ranges are not painted
	 */
	private static void colorKey(PdfStream image, ColorSpace cs, PdfArray ranges, int[] px, int f) throws PDFException, IOException {
		if ("DCTDecode".equals(lastFilter(image)) || "JPXDecode".equals(lastFilter(image))) //$NON-NLS-1$ //$NON-NLS-2$
			return;
		int n = cs.getNumComponents();
		int bpc = intValue(image, "BitsPerComponent", 8); //$NON-NLS-1$
		if (ranges.size() < 2 * n)
			return;
		int w = intValue(image, "Width", 1); //$NON-NLS-1$
		int h = intValue(image, "Height", 1); //$NON-NLS-1$
		int ow = (w + f - 1) / f, oh = (h + f - 1) / f;
		byte[] data = sampleData(image);
		long rowBits = ((long) w * n * bpc + 7) / 8 * 8;
		for (int y = 0; y < oh; y++)
			for (int x = 0; x < ow; x++) {
				long bit = (long) y * f * rowBits + (long) x * f * n * bpc;
				boolean inside = true;
				for (int k = 0; k < n; k++, bit += bpc) {
					int s = sample(data, bit, bpc);
					inside &= s >= ranges.get(2 * k).intValue() && s <= ranges.get(2 * k + 1).intValue();
				}
				if (inside)
					px[y * ow + x] &= 0xffffff;
			}
	}
}
