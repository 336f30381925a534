package com.solvalio.concurrent.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the worker threads of a {@link java.util.concurrent.ThreadPoolExecutor}: daemon threads of
 * low priority, so that background work neither keeps the application alive nor slows the user
 * interface.
 */
public class WorkerFactory implements ThreadFactory {
	private static final AtomicInteger poolNumber = new AtomicInteger(1);
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String prefix;

	public WorkerFactory() {
		prefix = "pdf-worker-" + poolNumber.getAndIncrement() + "-"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, prefix + threadNumber.getAndIncrement());
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	}
}
