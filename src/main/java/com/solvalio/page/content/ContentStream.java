package com.solvalio.page.content;

import com.solvalio.page.PdfPage;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;

/**
 * A content stream being written for a page: drawing on the page appends operators to it.
 */
public class ContentStream extends PdfStream {
	/**
	 * The clip area currently set by the page, or null for none
	 */
	public Area clipArea;

	/**
	 * Constructor: an empty content stream
	 */
	public ContentStream() {
		super();
	}

	/**
	 * Append text as it is
	 * 
	 * @param text
	 *            the content text
	 */
	public void append(String text) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Append bytes as they are
	 * 
	 * @param bytes
	 *            the content bytes
	 */
	public void appendBytes(byte[] bytes) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Append a number operand
	 * 
	 * @param number
	 *            the number
	 */
	public void appendNumber(double number) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Append a path and the operator that paints or clips it
	 * 
	 * @param path
	 *            the path, in page space
	 * @param ox
	 *            x offset added to every point
	 * @param oy
	 *            y offset added to every point
	 * @param operator
	 *            the painting or clipping operator (e.g. "f", "S", "W n")
	 */
	public void appendPath(PathIterator path, double ox, double oy, String operator) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Append a matrix followed by an operator (e.g. " cm", " Tm")
	 * 
	 * @param transform
	 *            the matrix
	 * @param operator
	 *            the operator, with its leading space
	 */
	public void appendTransform(AffineTransform transform, String operator) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Begin an optional content section (/OC /name BDC)
	 * 
	 * @param name
	 *            the resource name of the optional content properties
	 */
	public void beginOptionalContent(String name) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Take back the clip set before (by restoring the graphics state saved for it)
	 */
	public void resetClip() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Set the fill color or pattern
	 * 
	 * @param paint
	 *            the paint
	 * @param page
	 *            the page, for pattern resources
	 */
	public void setFillPaint(Paint paint, PdfPage page) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Set the stroke color or pattern
	 * 
	 * @param paint
	 *            the paint
	 * @param page
	 *            the page, for pattern resources
	 */
	public void setStrokePaint(Paint paint, PdfPage page) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Set the paint of text
	 * 
	 * @param paint
	 *            the paint
	 * @param page
	 *            the page, for pattern resources
	 */
	public void setTextPaint(Paint paint, PdfPage page) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
