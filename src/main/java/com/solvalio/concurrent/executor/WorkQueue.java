package com.solvalio.concurrent.executor;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unbounded first-in first-out queue of the tasks waiting for a worker of a {@link WorkerPool}.
 */
public class WorkQueue extends LinkedBlockingQueue<Runnable> {
	private static final long serialVersionUID = 1L;

	public WorkQueue() {
	}
}
