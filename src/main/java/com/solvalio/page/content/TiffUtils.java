package com.solvalio.page.content;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.TIFFOptions;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * TIFF helpers: the resolution of a TIFF image read through ImageIO, and the export of all the
 * pages of a document as one multi-image TIFF.
 */
public class TiffUtils {
	/**
	 * Resolution assumed when the metadata does not give one, in dots per inch.
	 */
	private static final int DEFAULT_DPI = 72;

	/**
	 * Returns the resolution of an image from its ImageIO metadata, read through the standard
	 * (plug-in neutral) metadata format, whose pixel sizes are in millimetres.
	 * 
	 * @param metadata
	 *            the image metadata, may be null.
	 * @return the horizontal and vertical resolution, in dots per inch; 72 where the metadata
	 *         gives none.
	 */
	public static int[] getResolution(IIOMetadata metadata) {
		int[] dpi = new int[] { DEFAULT_DPI, DEFAULT_DPI };

		if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
			return dpi;
		}

		Node root = metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);

		for (Node dimension = root.getFirstChild(); dimension != null; dimension = dimension.getNextSibling()) {
			if (!"Dimension".equals(dimension.getNodeName())) { //$NON-NLS-1$
				continue;
			}

			for (Node n = dimension.getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("HorizontalPixelSize".equals(n.getNodeName())) { //$NON-NLS-1$
					dpi[0] = toDpi(n, dpi[0]);
				} else if ("VerticalPixelSize".equals(n.getNodeName())) { //$NON-NLS-1$
					dpi[1] = toDpi(n, dpi[1]);
				}
			}
		}

		return dpi;
	}

	/**
	 * Writes every page of the document, rendered with the options, as one multi-image TIFF. The
	 * pages are rendered one at a time, as TiffWriter writes a single page.
	 * 
	 * @param out
	 *            the stream to write to; it is not closed.
	 * @param document
	 *            the document.
	 * @param options
	 *            the TIFF options.
	 * @throws PDFException
	 * @throws IOException
	 */
	public static void write(OutputStream out, PdfDocument document, TIFFOptions options) throws PDFException,
			IOException {
		ImageWriter writer = TiffWriter.writer();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		boolean smoothResize = PDFRenderHints.getImageSmoothReduction();
		try {
			writer.setOutput(ios);
			ImageWriteParam param = TiffWriter.param(writer, options);
			PDFRenderHints.setImageSmoothReduction(true);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < document.getPageCount(); i++)
				writer.writeToSequence(TiffWriter.image(writer, param, document.getPage(i).renderImage(options.getDPI()), options), param);
			writer.endWriteSequence();
		} finally {
			PDFRenderHints.setImageSmoothReduction(smoothResize);
			writer.dispose();
			ios.close();
		}
	}

	/**
	 * Converts a pixel size node (millimetres per pixel) to dots per inch.
	 */
	private static int toDpi(Node pixelSize, int fallback) {
		NamedNodeMap atts = pixelSize.getAttributes();
		Node value = atts == null ? null : atts.getNamedItem("value"); //$NON-NLS-1$

		if (value == null) {
			return fallback;
		}

		try {
			double mmPerPixel = Double.parseDouble(value.getNodeValue());

			if (mmPerPixel > 0) {
				return (int) Math.round(25.4 / mmPerPixel);
			}
		} catch (NumberFormatException e) {
			// keep the fallback
		}

		return fallback;
	}
}
