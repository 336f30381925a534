package com.solvalio.concurrent.executor;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of worker threads that run background tasks, such as rendering thumbnails; a
 * {@link ThreadPoolExecutor}.
 */
public class WorkerPool extends ThreadPoolExecutor {

	/**
	 * @param corePoolSize
	 *            number of workers kept when idle
	 * @param maximumPoolSize
	 *            largest number of workers
	 * @param keepAliveTime
	 *            how long a worker beyond the core ones waits idle before it ends
	 * @param unit
	 *            unit of the keep-alive time
	 * @param queue
	 *            the queue of waiting tasks
	 * @param factory
	 *            makes the worker threads
	 * @param handler
	 *            handles tasks the pool cannot take
	 */
	public WorkerPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, WorkQueue queue,
			WorkerFactory factory, RejectionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, factory, handler);
	}

	/**
	 * Sets whether the core workers also end after the keep-alive time without work.
	 */
	public void setAllowCoreTimeout(boolean value) {
		allowCoreThreadTimeOut(value);
	}

	/**
	 * Handles a task the pool cannot take, which happens only once it is shut down: the task is
	 * dropped.
	 */
	public static class RejectionHandler implements RejectedExecutionHandler {

		public RejectionHandler() {
		}

		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		}
	}
}
