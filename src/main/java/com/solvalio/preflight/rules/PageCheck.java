package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.preflight.report.PageData;
import com.solvalio.preflight.report.PreflightReport;

import java.awt.geom.AffineTransform;

/**
 * A preflight rule checked once per page.
 */
public interface PageCheck {

	/**
	 * Checks the page and adds the issues found to the report.
	 * 
	 * @param page
	 *            the page being checked
	 * @param pageNumber
	 *            its 1-based number
	 * @param report
	 *            the report receiving the issues
	 * @param mirror
	 *            converts PDF (bottom-up) coordinates of the page to report (top-down) ones
	 */
	public void checkPage (PageData page, int pageNumber, PreflightReport report, AffineTransform mirror)
			throws PDFException;
}
