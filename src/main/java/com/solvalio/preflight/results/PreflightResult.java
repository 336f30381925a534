package com.solvalio.preflight.results;

import com.solvalio.pdf.PDFException;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The result of the preflight of a document: the issues found.
 */
public interface PreflightResult extends IssueReport {

	/**
	 * Appends report pages listing the issues to the checked document
	 */
	public void renderDocument (Dimension preferredPageSize) throws PDFException, IOException;

	/**
	 * Writes a PDF document of report pages listing the issues
	 */
	public void renderToStream (OutputStream os, Dimension preferredPageSize) throws IOException, PDFException;

	/**
	 * Saves a PDF document of report pages listing the issues
	 */
	public void renderToFile (String file, Dimension preferredPageSize) throws IOException, PDFException;
}
