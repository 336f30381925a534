package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.graphics.ShadingPaint;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.viewer.page.OptionalContent;

/**
 * Paint a shading over the current clip (sh)
 */
public class ShadingOperator implements ResourceOperator {
	protected String name;
	protected ShadingPaint shading;
	protected OptionalContent optionalContent;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the resource name of the shading
	 * @param shading
	 *            the shading
	 * @param optionalContent
	 *            the optional content under which it is only painted when visible, or null
	 */
	public ShadingOperator(String name, ShadingPaint shading, OptionalContent optionalContent) {
		this.name = name;
		this.shading = shading;
		this.optionalContent = optionalContent;
	}

	/**
	 * Apply the operator: paint the shading, in user space, within the clip and its bounding box
	 */
	public void apply(RenderContext renderContext) {
		if (optionalContent == null || optionalContent.isVisible())
			renderContext.fillArea(shading.withTransform(null, false), shading.getBBox());
	}

	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperator("sh", new PdfName(name)); //$NON-NLS-1$
	}

	public PdfOperator copy() {
		return new ShadingOperator(name, shading, optionalContent);
	}

	public String getOperator() {
		return "sh"; //$NON-NLS-1$
	}
}
