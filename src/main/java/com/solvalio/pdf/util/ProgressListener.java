package com.solvalio.pdf.util;

/**
 * Receives the progress of a long task.
 */
public interface ProgressListener {
	/**
	 * Reports the progress in percent.
	 */
	public void setProgress(int percent);

	/**
	 * Reports the progress in percent together with a message on what is being done.
	 */
	public void setStatus(int percent, String message);
}
