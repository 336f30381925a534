package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PreflightReport;

/**
 * A preflight rule checked once per document.
 */
public interface PreflightCheck {

	/**
	 * Checks the document and adds the issues found to the report.
	 * 
	 * @param data
	 *            the document being checked
	 * @param report
	 *            the report receiving the issues
	 */
	public void checkDocument (DocumentData data, PreflightReport report) throws PDFException;
}
