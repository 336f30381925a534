/*
 * Runs submitted tasks on a fixed-size thread pool and can log the pool's counters for monitoring.
 * Each worker thread comes from a custom factory that keeps it non-daemon and at normal priority,
 * adds its id to its name, and logs any uncaught exception. Subclasses supply the resubmit and
 * logSendError hooks for handling failed sends.
 */
package s.f.erp.utils.fs.watcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public abstract class BaseListener {

    //Cola que hace se tareas a medida que se van liberando.
    private final ExecutorService pool;
    private List<Future> tareas = new ArrayList<>();
    private Thread tasksMonitor = null;
    private boolean activeMonitor = true;
    private BlockingQueue<Runnable> queue = null;

    public BaseListener(int maxEnvios) {
        // maxEnvios sets how many tasks run at once; any further tasks wait in the pool's queue.
        // Executors.newFixedThreadPool throws IllegalArgumentException if maxEnvios is zero or
        // negative.
        this.pool = Executors.newFixedThreadPool(maxEnvios, new LoggingDefaultThreadFactory());
    }

    public void submitSender(Thread t) {
        // The pool never starts t; it runs t.run() on a worker thread. An exception thrown by the
        // task stays in the returned Future instead of reaching the factory's uncaught-exception
        // handler.
        pool.submit(t);
    }

    public void checkThreadState() {
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, so the counters branch is the
        // one normally taken.
        if (pool instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tp = (ThreadPoolExecutor) this.pool;
            Logger.getRootLogger().info("====");
            Logger.getRootLogger().info("ActiveCount = " + tp.getActiveCount());
            Logger.getRootLogger().info("TaskCount = " + tp.getTaskCount());
            Logger.getRootLogger().info("CompletedTaskCount = " + tp.getCompletedTaskCount());
            BlockingQueue<Runnable> queue = tp.getQueue();
            Logger.getRootLogger().info("Queue size = " + queue.size());
            Logger.getRootLogger().info("====");
        } else {
            Logger.getRootLogger().info("Pool es instancia de " + pool.getClass());
        }
    }

    /**
     * BaseListener itself calls neither hook.
     */
    public abstract void resubmit(Thread t, Exception e);

    public abstract void logSendError(Exception t);

    static class LoggingDefaultThreadFactory implements ThreadFactory {

        final ThreadFactory threadFactory = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = this.threadFactory.newThread(r);
            // For example, a default name such as pool-1-thread-2 for a thread with id 17 becomes
            // pool-1-thread-2-17.
            thread.setName(thread.getName() + "-" + thread.getId());
            // Non-daemon workers keep the JVM running while the pool holds them.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    // The logger is named after the failing thread, so the error can be traced to
                    // that worker.
                    Logger.getLogger(t.getName()).error(e.getMessage(), e);
                }
            });
            return thread;
        }

    }
}
