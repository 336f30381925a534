package com.solvalio.preflight.results;

import java.awt.geom.Rectangle2D;

/**
 * A violation of a preflight rule, for the whole document or for one page, optionally at a
 * location of the page.
 */
public class PreflightIssue {
	private String rule;
	private String message;
	private int pageIndex;
	private Rectangle2D bounds;

	/**
	 * Creates an issue without a location.
	 * 
	 * @param rule
	 *            the rule violated
	 * @param message
	 *            the message describing the violation
	 * @param pageIndex
	 *            the 1-based page number, or -1 for the whole document
	 */
	public PreflightIssue (String rule, String message, int pageIndex) {
		this (rule, message, pageIndex, null);
	}

	/**
	 * Creates an issue at a location of a page.
	 * 
	 * @param rule
	 *            the rule violated
	 * @param message
	 *            the message describing the violation
	 * @param pageIndex
	 *            the 1-based page number, or -1 for the whole document
	 * @param bounds
	 *            the location of the violation, or null
	 */
	public PreflightIssue (String rule, String message, int pageIndex, Rectangle2D bounds) {
		this.rule = rule;
		this.message = message;
		this.pageIndex = pageIndex;
		this.bounds = bounds;
	}

	/**
	 * Returns the rule violated
	 */
	public String getRule () {
		return rule;
	}

	/**
	 * Returns the message describing the violation
	 */
	public String getMessage () {
		return message;
	}

	/**
	 * Returns the 1-based page number, or -1 for the whole document
	 */
	public int getPageIndex () {
		return pageIndex;
	}

	/**
	 * Returns the location of the violation, or null
	 */
	public Rectangle2D getBounds () {
		return bounds;
	}

	/**
	 * The message, followed by the page number and the location when the issue has them.
	 */
	public String toString () {
		StringBuffer sb = new StringBuffer (String.valueOf (message));

		if (pageIndex != -1) {
			sb.append (" (page ").append (pageIndex); //$NON-NLS-1$

			if (bounds != null) {
				sb.append (" at ").append ((int) bounds.getX ()).append (',').append ((int) bounds.getY ()); //$NON-NLS-1$
				sb.append (' ').append ((int) bounds.getWidth ()).append ('x').append ((int) bounds.getHeight ());
			}

			sb.append (')');
		}

		return sb.toString ();
	}
}
