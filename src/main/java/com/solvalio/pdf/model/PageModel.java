package com.solvalio.pdf.model;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextSelection;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A page as the viewer sees it: its displayed box, rotation, annotations and painting. The
 * displayed box is the crop box of the page, in PDF units, before rotation.
 */
public interface PageModel {
	/**
	 * @return the 0-based index of the page in its document.
	 */
	public int getPageIndex();

	/**
	 * @return the annotations of the page.
	 * @throws PDFException
	 */
	public Vector getAnnotations() throws PDFException;

	/**
	 * Paints the page, without annotations, in top-down coordinates with the rotation applied.
	 * 
	 * @param g
	 *            the graphics to paint on.
	 */
	public void paintPage(Graphics2D g);

	/**
	 * Selects the text inside the given rectangle.
	 * 
	 * @param selection
	 *            the rectangle, in the coordinates paintPage draws in.
	 * @return the selected text.
	 * @throws PDFException
	 */
	public TextSelection selectText(Rectangle2D selection) throws PDFException;

	/**
	 * @return the crop box of the page.
	 */
	public Rectangle2D getCropBox();

	/**
	 * @return the rotation of the page, in degrees.
	 */
	public int getRotation();

	/**
	 * @return the box the page is displayed with (its crop box).
	 */
	public default Rectangle2D getDisplayBox() {
		return getCropBox();
	}

	/**
	 * @return the x of the lower left corner of the displayed box.
	 */
	public default double getBoxX() {
		return getDisplayBox().getX();
	}

	/**
	 * @return the y of the lower left corner of the displayed box.
	 */
	public default double getBoxY() {
		return getDisplayBox().getY();
	}

	/**
	 * @return the width of the displayed box, before rotation.
	 */
	public default double getPageWidth() {
		return getDisplayBox().getWidth();
	}

	/**
	 * @return the height of the displayed box, before rotation.
	 */
	public default double getPageHeight() {
		return getDisplayBox().getHeight();
	}

	/**
	 * @return the rotation of the page, in degrees.
	 */
	public default int getPageRotation() {
		return getRotation();
	}
}
