package com.solvalio.preflight.results;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.preflight.profiles.PreflightProfile;

import java.awt.geom.Rectangle2D;
import java.io.PrintStream;
import java.util.Vector;

/**
 * The issues found by a preflight analysis of a document.
 */
public interface IssueReport {

	/**
	 * Adds an issue to the report
	 */
	public void addIssue (PreflightIssue issue);

	/**
	 * Adds an issue to the report
	 * 
	 * @param rule
	 *            the rule violated
	 * @param message
	 *            the message describing the violation
	 * @param pageIndex
	 *            the 1-based page number, or -1 for the whole document
	 */
	public void addIssue (String rule, String message, int pageIndex);

	/**
	 * Adds an issue at a location of a page
	 */
	public void addIssueAt (String rule, String message, int pageIndex, Rectangle2D bounds);

	/**
	 * Returns the issues, in the order they were added
	 */
	public Vector getIssues ();

	/**
	 * Returns true if the report has no issue
	 */
	public boolean isEmpty ();

	/**
	 * Prints the issues to the console
	 */
	public void printIssues ();

	/**
	 * Prints the issues to a stream
	 */
	public void printIssuesTo (PrintStream ps);

	/**
	 * Returns the profile the report is based on
	 */
	public PreflightProfile getProfile ();

	/**
	 * Returns the information of the checked document
	 */
	public DocumentInfo getDocumentInfo ();

	/**
	 * Adds the issues to the checked document as annotations
	 */
	public void annotateDocument () throws PDFException;
}
