package com.solvalio.page.content;

import com.solvalio.page.PdfPage;

/**
 * The context form widgets of a page are drawn in: the page they belong to.
 */
public class RenderContext {
	protected PdfPage page;

	/**
	 * Constructor
	 * 
	 * @param page
	 *            the page
	 */
	public RenderContext(PdfPage page) {
		this.page = page;
	}

	/**
	 * Get the page
	 * 
	 * @return the page
	 */
	public PdfPage getPage() {
		return page;
	}
}
