package com.solvalio.page.content;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes a rendered page as a raster image file: a PNG, through ImageIO.
 */
public class RasterWriter {
	private static final String PNG_FORMAT = "javax_imageio_png_1.0"; //$NON-NLS-1$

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
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next(); //$NON-NLS-1$
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, metadata(writer, null, image, xdpi, ydpi)), null);
		} finally {
			writer.dispose();
			ios.close();
		}
	}

	/**
	 * The default metadata of an image for a writer, with the resolution set through the standard
	 * (plug-in neutral) format, whose pixel sizes are in millimetres.
	 */
	static IIOMetadata metadata(ImageWriter writer, ImageWriteParam param, BufferedImage image, int xdpi, int ydpi) throws IOException {
		IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
		if (xdpi > 0 && ydpi > 0 && PNG_FORMAT.equals(metadata.getNativeMetadataFormatName())) {
			// the PNG plug-in misreads the standard pixel sizes, so its pHYs chunk is set natively
			IIOMetadataNode phys = new IIOMetadataNode("pHYs"); //$NON-NLS-1$
			phys.setAttribute("pixelsPerUnitXAxis", Long.toString(Math.round(xdpi / 0.0254))); //$NON-NLS-1$
			phys.setAttribute("pixelsPerUnitYAxis", Long.toString(Math.round(ydpi / 0.0254))); //$NON-NLS-1$
			phys.setAttribute("unitSpecifier", "meter"); //$NON-NLS-1$ //$NON-NLS-2$
			IIOMetadataNode root = new IIOMetadataNode(PNG_FORMAT);
			root.appendChild(phys);
			metadata.mergeTree(PNG_FORMAT, root);
		} else if (xdpi > 0 && ydpi > 0 && metadata.isStandardMetadataFormatSupported() && !metadata.isReadOnly()) {
			IIOMetadataNode dimension = new IIOMetadataNode("Dimension"); //$NON-NLS-1$
			dimension.appendChild(pixelSize("HorizontalPixelSize", xdpi)); //$NON-NLS-1$
			dimension.appendChild(pixelSize("VerticalPixelSize", ydpi)); //$NON-NLS-1$
			IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
			root.appendChild(dimension);
			metadata.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);
		}
		return metadata;
	}

	private static IIOMetadataNode pixelSize(String name, int dpi) {
		IIOMetadataNode node = new IIOMetadataNode(name);
		node.setAttribute("value", Double.toString(25.4 / dpi)); //$NON-NLS-1$
		return node;
	}
}
