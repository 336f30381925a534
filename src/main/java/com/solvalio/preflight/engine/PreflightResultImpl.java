/*
 * Holds the issue report an analysis filled and forwards every PreflightResult call to it: adding
 * and listing issues, printing, profile and document info, annotating and rendering. The result
 * therefore has no issue state of its own. Beside the report it holds a ResultReport of producer
 * and elapsed time, which is set separately through setReport after construction.
 */
package com.solvalio.preflight.engine;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.preflight.profiles.PreflightProfile;
import com.solvalio.preflight.report.PreflightReport;
import com.solvalio.preflight.results.PreflightIssue;
import com.solvalio.preflight.results.PreflightResult;
import com.solvalio.preflight.results.ResultReport;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * The result of a preflight: the issue report of the analysis and what produced it.
 */
public class PreflightResultImpl implements PreflightResult {
	/**
	 * Kept by reference, not copied, so issues added through this result and through any other
	 * holder of the same report land in one list.
	 */
	private PreflightReport issues;
	/**
	 * Null until setReport is called; the constructor leaves it unset.
	 */
	private ResultReport report;

	/**
	 * Creates the result of an analysis.
	 * 
	 * @param issues
	 *            the issue report of the analysis
	 */
	public PreflightResultImpl (PreflightReport issues) {
		this.issues = issues;
	}

	/**
	 * Sets what produced the result and how long the analysis took
	 */
	public void setReport (ResultReport report) {
		this.report = report;
	}

	public void addIssue (PreflightIssue issue) {
		issues.addIssue (issue);
	}

	public void addIssue (String rule, String message, int pageIndex) {
		issues.addIssue (rule, message, pageIndex);
	}

	public void addIssueAt (String rule, String message, int pageIndex, Rectangle2D bounds) {
		issues.addIssueAt (rule, message, pageIndex, bounds);
	}

	public Vector getIssues () {
		return issues.getIssues ();
	}

	public boolean isEmpty () {
		return issues.isEmpty ();
	}

	public void printIssues () {
		issues.printIssues ();
	}

	public void printIssuesTo (PrintStream ps) {
		issues.printIssuesTo (ps);
	}

	public PreflightProfile getProfile () {
		return issues.getProfile ();
	}

	public DocumentInfo getDocumentInfo () {
		return issues.getDocumentInfo ();
	}

	public void annotateDocument () throws PDFException {
		issues.annotateDocument ();
	}

	/**
	 * The preferred page size is passed through unchanged; whatever the wrapped report does with
	 * it, including a null size, applies here too.
	 */
	public void renderDocument (Dimension preferredPageSize) throws PDFException, IOException {
		issues.renderDocument (preferredPageSize);
	}

	public void renderToStream (OutputStream os, Dimension preferredPageSize) throws IOException, PDFException {
		issues.renderToStream (os, preferredPageSize);
	}

	public void renderToFile (String file, Dimension preferredPageSize) throws IOException, PDFException {
		issues.renderToFile (file, preferredPageSize);
	}
}
