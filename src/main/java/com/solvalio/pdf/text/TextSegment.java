package com.solvalio.pdf.text;

import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * A piece of laid-out text: its characters, the position of each glyph along the baseline and the
 * total advance, relative to a font size of 1, with the font's top, bottom and space width. A segment
 * made by a text encoder instead holds encoded bytes and the kind of layout they need.
 */
public class TextSegment {
	protected String text;
	protected double width;
	protected Vector positions;
	protected double top;
	protected double bottom;
	protected double spaceWidth;
	protected boolean vertical;
	protected AffineTransform transform;
	protected byte[] bytes;
	protected int layoutType;

	/**
	 * Constructor for horizontal text
	 * 
	 * @param text
	 *            the text
	 * @param width
	 *            the total advance
	 * @param positions
	 *            the position of each glyph (Double), from the start of the segment
	 * @param top
	 *            the top of the font (ascent)
	 * @param bottom
	 *            the bottom of the font (descent)
	 * @param spaceWidth
	 *            the width of a space
	 */
	public TextSegment(String text, double width, Vector positions, double top, double bottom, double spaceWidth) {
		this(text, width, positions, top, bottom, spaceWidth, false);
	}

	/**
	 * Constructor
	 * 
	 * @param text
	 *            the text
	 * @param width
	 *            the total advance
	 * @param positions
	 *            the position of each glyph (Double), from the start of the segment
	 * @param top
	 *            the top of the font (ascent)
	 * @param bottom
	 *            the bottom of the font (descent)
	 * @param spaceWidth
	 *            the width of a space
	 * @param vertical
	 *            true for vertical writing, where the positions run down the page
	 */
	public TextSegment(String text, double width, Vector positions, double top, double bottom, double spaceWidth, boolean vertical) {
		this.text = text;
		this.width = width;
		this.positions = positions;
		this.top = top;
		this.bottom = bottom;
		this.spaceWidth = spaceWidth;
		this.vertical = vertical;
	}

	/**
	 * Constructor for a segment made by a text encoder
	 * 
	 * @param bytes
	 *            the encoded bytes
	 * @param layoutType
	 *            0 for bytes that can be written as text, other values for text that must be laid
	 *            out as glyph outlines
	 */
	public TextSegment(byte[] bytes, int layoutType) {
		this.bytes = bytes;
		this.layoutType = layoutType;
		this.text = ""; //$NON-NLS-1$
		this.positions = new Vector();
	}

	/**
	 * Append another segment: its glyph positions are moved by the advance of this one
	 * 
	 * @param other
	 *            the segment to append
	 */
	public void append(TextSegment other) {
		for (int i = 0; i < other.positions.size(); i++)
			positions.add(Double.valueOf(((Number) other.positions.get(i)).doubleValue() + width));
		text = text + other.text;
		width += other.width;
		// The extremes are kept by magnitude, whichever sign the font reports them with.
		if (Math.abs(other.top) > Math.abs(top))
			top = other.top;
		if (Math.abs(other.bottom) > Math.abs(bottom))
			bottom = other.bottom;
	}

	/**
	 * Append a character placed at the current advance (e.g. a space standing for a gap), and then
	 * an adjustment
	 * 
	 * @param c
	 *            the character
	 * @param adjustment
	 *            the adjustment added to the advance
	 */
	public void appendAdjustment(char c, double adjustment) {
		positions.add(Double.valueOf(width));
		text = text + c;
		width += adjustment;
	}

	/**
	 * Add an adjustment to the advance
	 * 
	 * @param adjustment
	 *            the adjustment
	 */
	public void appendAdjustment(double adjustment) {
		width += adjustment;
	}

	/**
	 * Get the text
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Get the total advance
	 * 
	 * @return the width
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * Set the transform placing the segment on the page
	 * 
	 * @param transform
	 *            the transform
	 */
	public void setTransform(AffineTransform transform) {
		this.transform = transform;
	}

	/**
	 * Get the encoded bytes of a segment made by a text encoder
	 * 
	 * @return the bytes
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Get the kind of layout of a segment made by a text encoder
	 * 
	 * @return 0 for bytes that can be written as text
	 */
	public int getLayoutType() {
		return layoutType;
	}
}
