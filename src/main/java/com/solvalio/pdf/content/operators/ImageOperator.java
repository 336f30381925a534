package com.solvalio.pdf.content.operators;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.graphics.PdfImage;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.viewer.color.ColorSpace;
import com.solvalio.viewer.page.OptionalContent;

/**
 * Draw an image XObject (Do) or an inline image (BI ID EI) into the unit square of user space
 */
public class ImageOperator implements ResourceOperator {
	protected String name;
	protected PdfStream image;
	protected ColorSpace colorSpace;
	protected OptionalContent optionalContent;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the resource name of an image XObject, or null for an inline image
	 * @param image
	 *            the image dictionary and data
	 * @param colorSpace
	 *            the color space of an inline image named in the resources, or null to read it
	 *            from the image
	 * @param optionalContent
	 *            the optional content under which the image is only drawn when visible, or null
	 */
	public ImageOperator(String name, PdfStream image, ColorSpace colorSpace, OptionalContent optionalContent) {
		this.name = name;
		this.image = image;
		this.colorSpace = colorSpace;
		this.optionalContent = optionalContent;
	}

	/**
	 * Get the image
	 * 
	 * @return the image stream
	 */
	public PdfStream getImage() {
		return image;
	}

	/**
	 * Apply the operator: draw the image. An image that cannot be decoded is skipped.
	 */
	public void apply(RenderContext renderContext) {
		if (optionalContent != null && !optionalContent.isVisible())
			return;
		try {
			PdfImage.draw(renderContext, image, colorSpace);
		} catch (Exception e) {
			LicenseValidator.logDebugException(e);
		}
	}

	public void write(ContentWriter contentWriter) {
		if (name != null)
			contentWriter.writeOperator("Do", new PdfName(name)); //$NON-NLS-1$
		else
			contentWriter.writeInlineImage(image);
	}

	public PdfOperator copy() {
		return new ImageOperator(name, image, colorSpace, optionalContent);
	}

	public String getOperator() {
		return name != null ? "Do" : "BI"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
