package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.preflight.report.PageData;
import com.solvalio.preflight.report.PreflightReport;

/**
 * A preflight rule checked on each content stream of a page: the page contents, the form
 * XObjects they draw and the appearances of the page's annotations.
 */
public interface ContentCheck {

	/**
	 * Checks one content stream and adds the issues found to the report.
	 * 
	 * @param owner
	 *            the page dictionary or the form XObject holding the content
	 * @param content
	 *            the decoded content stream
	 * @param resources
	 *            the resources of the content, or null
	 * @param page
	 *            the page being checked
	 * @param pageNumber
	 *            its 1-based number
	 * @param report
	 *            the report receiving the issues
	 */
	public void checkContent (PdfDictionary owner, byte[] content, PdfDictionary resources, PageData page,
							  int pageNumber, PreflightReport report) throws PDFException;
}
