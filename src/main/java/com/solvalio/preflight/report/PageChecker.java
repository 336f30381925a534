package com.solvalio.preflight.report;

import com.solvalio.pdf.PDFException;

import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * Runs the page checks and the content checks of a profile on one page.
 */
public class PageChecker {
	private PageData page;
	private Vector pageChecks;
	private Vector contentChecks;
	private PreflightReport report;
	private AffineTransform mirror;

	/**
	 * Creates the checker of a page.
	 * 
	 * @param page
	 *            the page
	 * @param pageChecks
	 *            the checks of the page
	 * @param contentChecks
	 *            the checks of the page contents
	 * @param report
	 *            the report receiving the issues
	 * @param mirror
	 *            converts between PDF (bottom-up) and report (top-down) coordinates
	 */
	public PageChecker (PageData page, Vector pageChecks, Vector contentChecks, PreflightReport report,
						AffineTransform mirror) {
		this.page = page;
		this.pageChecks = pageChecks;
		this.contentChecks = contentChecks;
		this.report = report;
		this.mirror = mirror;
	}

	/**
	 * Runs the checks.
	 * 
	 * @param supportsForms
	 *            whether the form fields of the page are checked too
	 */
	public void run (boolean supportsForms) throws PDFException {
		throw new UnsupportedOperationException("PENDING Preflight and signing");
	}
}
