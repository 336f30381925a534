package com.solvalio.viewer.actions;

import com.solvalio.pdf.model.PageModel;

/**
 * Go to a place of the document: a page, the position on it and the zoom.
 */
public class GoToAction extends PdfAction {
	/**
	 * Zoom types: fit the page, fit the width, fit the page box, explicit position and zoom.
	 */
	public static final int ZOOM_FIT_PAGE = 1;
	public static final int ZOOM_FIT_WIDTH = 2;
	public static final int ZOOM_FIT_BOX = 3;
	public static final int ZOOM_XYZ = 4;

	private final PageModel page;
	private int left;
	private int top;
	private double zoom;
	private int zoomType;

	/**
	 * @param page
	 *            the page to go to
	 */
	public GoToAction(PageModel page) {
		this.page = page;
	}

	public String getType() {
		return "GoTo"; //$NON-NLS-1$
	}

	public PageModel getPage() {
		return page;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	/**
	 * @return the zoom, 1 for 100%
	 */
	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	/**
	 * @return the zoom type, one of the ZOOM_ constants, 0 to keep the zoom
	 */
	public int getZoomType() {
		return zoomType;
	}

	public void setZoomType(int zoomType) {
		this.zoomType = zoomType;
	}
}
