package com.solvalio.preflight.results;

/**
 * The result of the preflight of a document: the issues found.
 */
public interface PreflightResult extends IssueReport {
}
