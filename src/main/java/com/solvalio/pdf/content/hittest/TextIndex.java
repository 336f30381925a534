package com.solvalio.pdf.content.hittest;

import com.solvalio.pdf.TextSelection;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The text of a page as placed on it: the text runs collected from the page content, grouped into
 * lines and blocks, for text extraction, search and selection. A selection is made by setting its
 * start and end points.
 */
public class TextIndex {
	protected Vector entries;
	protected AffineTransform transform = new AffineTransform();
	protected Point2D start;
	protected Point2D end;

	/**
	 * Constructor
	 * 
	 * @param entries
	 *            the entries collected from the page content (TextRuns in content order)
	 */
	public TextIndex(Vector entries) {
		this.entries = entries;
	}

	/**
	 * Set the transform from page space into the space that results are reported in
	 * 
	 * @param transform
	 *            the transform
	 */
	public void setTransform(AffineTransform transform) {
		this.transform = transform;
	}

	/**
	 * Set the start point of the selection
	 * 
	 * @param start
	 *            the point
	 */
	public void setStart(Point2D start) {
		this.start = start;
	}

	/**
	 * Set the end point of the selection
	 * 
	 * @param end
	 *            the point
	 */
	public void setEnd(Point2D end) {
		this.end = end;
	}

	/**
	 * Clear the selection
	 */
	public void reset() {
		start = null;
		end = null;
	}

	/**
	 * Get the text selected between the start and end points
	 * 
	 * @return the selection
	 */
	public TextSelection getSelection() {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	/**
	 * Get the text of the page in reading order, lines separated by line breaks
	 * 
	 * @return the text
	 */
	public String getPlainText() {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	/**
	 * Get the lines of text of the page
	 * 
	 * @return the lines
	 */
	public Vector getRuns() {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	/**
	 * Search the text for a string
	 * 
	 * @param text
	 *            the string
	 * @param pageNumber
	 *            the 1-based page number reported with each match
	 * @param matchCase
	 *            true to match case
	 * @param wholeWords
	 *            true to match whole words only
	 * @return the matches, with their context
	 */
	public Vector search(String text, int pageNumber, boolean matchCase, boolean wholeWords) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	/**
	 * Search the text for a regular expression
	 * 
	 * @param pattern
	 *            the pattern
	 * @param pageNumber
	 *            the 1-based page number reported with each match
	 * @return the matches, with their context
	 */
	public Vector search(Pattern pattern, int pageNumber) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	/**
	 * Find all places of a string
	 * 
	 * @param text
	 *            the string
	 * @param matchCase
	 *            true to match case
	 * @param wholeWords
	 *            true to match whole words only
	 * @return the positions found
	 */
	public Vector find(String text, boolean matchCase, boolean wholeWords) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	/**
	 * Find the first place of a string
	 * 
	 * @param text
	 *            the string
	 * @return the position found, in a list that is empty when there is none
	 */
	public Vector findFirst(String text) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}
}
