package com.solvalio.viewer.pages;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.viewer.page.PageSpec;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A page-tree value that also carries the inherited Resources dictionary, which pages read
 * from their own dictionary.
 */
public class PageTreeNode extends PageSpec {
	/**
	 * The inherited Resources dictionary, or null.
	 */
	private PdfDictionary resources;

	/**
	 * Creates a page-tree value.
	 * 
	 * @param pageRef
	 *            the reference of the page or node dictionary, or null.
	 * @param boxRect
	 *            the inherited media box, or null.
	 * @param clipShape
	 *            the inherited crop box, or null.
	 * @param rotationDefault
	 *            the inherited rotation, in degrees.
	 * @param resources
	 *            the inherited Resources dictionary, or null.
	 */
	public PageTreeNode(Object pageRef, Rectangle2D boxRect, Shape clipShape, int rotationDefault,
			PdfDictionary resources) {
		super(pageRef, boxRect, clipShape, rotationDefault);
		this.resources = resources;
	}

	/**
	 * @return the inherited Resources dictionary, or null.
	 */
	public PdfDictionary getResources() {
		return resources;
	}
}
