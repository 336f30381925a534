package com.solvalio.preflight.config;

/**
 * Receives the progress of a preflight analysis.
 */
public interface ProgressMonitor {

	/**
	 * Reports progress.
	 * 
	 * @param min
	 *            the start of the progress range.
	 * @param value
	 *            the progress reached, up to 100.
	 * @param message
	 *            what is being done.
	 */
	public void update (int min, int value, String message);
}
