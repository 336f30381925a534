/*
 * Replaces com.sun.image.codec.jpeg.JPEGImageEncoder, a JDK-internal JPEG encoder removed in
 * JDK 7, with the encode method the library calls; the image is written by the javax.imageio
 * JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

import com.solvalio.pdf.imaging.ImageConverter;

/**
 * Writes images as JPEG (JFIF) to a stream.
 */
public class JPEGImageEncoder {
	private static final String JPEG_METADATA_FORMAT = "javax_imageio_jpeg_image_1.0";

	private OutputStream out;

	JPEGImageEncoder(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes the image with the given parameters. An image with an alpha channel is written
	 * over a white background. The stream is not closed.
	 * 
	 * @param image
	 *            the image.
	 * @param param
	 *            the density and quality.
	 * @throws IOException
	 *             if no JPEG writer is available or the stream cannot be written.
	 */
	public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException {
		BufferedImage rgb = ImageConverter.convert(image);

		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext()) {
			throw new IOException("No JPEG writer available");
		}

		ImageWriter writer = (ImageWriter) writers.next();
		try {
			ImageWriteParam iwp = writer.getDefaultWriteParam();
			iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			iwp.setCompressionQuality(param.getQuality());

			IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(rgb), iwp);
			setDensity(metadata, param);

			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			try {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(rgb, null, metadata), iwp);
			} finally {
				ios.flush();
			}
		} finally {
			writer.dispose();
		}
	}

	/**
	 * Writes the density unit and densities into the JFIF marker of the metadata.
	 */
	private static void setDensity(IIOMetadata metadata, JPEGEncodeParam param) throws IOException {
		Node root = metadata.getAsTree(JPEG_METADATA_FORMAT);
		IIOMetadataNode jfif = find(root, "app0JFIF");

		if (jfif == null) {
			return;
		}

		jfif.setAttribute("resUnits", String.valueOf(param.getDensityUnit()));
		jfif.setAttribute("Xdensity", String.valueOf(param.getXDensity()));
		jfif.setAttribute("Ydensity", String.valueOf(param.getYDensity()));

		metadata.setFromTree(JPEG_METADATA_FORMAT, root);
	}

	private static IIOMetadataNode find(Node node, String name) {
		if (name.equals(node.getNodeName()) && node instanceof IIOMetadataNode) {
			return (IIOMetadataNode) node;
		}

		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			IIOMetadataNode found = find(child, name);

			if (found != null) {
				return found;
			}
		}

		return null;
	}
}
