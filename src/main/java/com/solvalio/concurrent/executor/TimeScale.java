package com.solvalio.concurrent.executor;

import java.util.concurrent.TimeUnit;

/**
 * Time units for the keep-alive time of a {@link WorkerPool}.
 */
public final class TimeScale {
	/** Seconds. */
	public static final TimeUnit SECONDS = TimeUnit.SECONDS;

	private TimeScale() {
	}
}
