package com.solvalio.preflight.results;

/**
 * What produced a preflight result and how long the analysis took.
 */
public class ResultReport {
	private String producer;
	private long elapsedTime;

	/**
	 * Creates the report of an analysis.
	 * 
	 * @param producer
	 *            the name and version of the software that ran the analysis
	 */
	public ResultReport (String producer) {
		this.producer = producer;
	}

	/**
	 * Sets the time the analysis took
	 * 
	 * @param elapsedTime
	 *            the time, in milliseconds
	 */
	public void setElapsedTime (long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}
}
