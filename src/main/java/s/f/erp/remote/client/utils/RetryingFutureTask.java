/*
 * Future task that runs a Boolean-returning callable and, while it returns false or throws, sleeps
 * on the current thread and resubmits itself to the executor with a doubled wait. It completes the
 * future with true on success, or with false once maxRetries retries have been used, so callers
 * learn the outcome from get().
 */
package s.f.erp.remote.client.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class RetryingFutureTask extends FutureTask<Object> {

    protected final ExecutorService executor;
    protected final int             maxRetries;
    protected int                   numRetries  = 0;
    protected int                   factor      = 2;
    protected long                  currentWait = 5;
    protected TimeUnit              unit        = TimeUnit.SECONDS;
    protected final Callable<Object>     callable;
    Logger LOG = Logger.getLogger(getClass());

    public RetryingFutureTask(ExecutorService executor, Callable<Object> callable, int maxRetries) {
        super(callable);

        if (callable == null) { throw new RuntimeException("Callable object can not be null"); }

        if (executor == null) { throw new RuntimeException("Executor object can not be null"); }
        this.callable = callable;

        this.executor = executor;
        this.maxRetries = maxRetries;
    }

    /**
     * The wait doubles before the same instance is resubmitted, so the executor must still accept
     * tasks.
     */
    protected void retry() {
        currentWait *= factor;
        executor.execute(this);
    }

    @Override
    public void run() {
        boolean success = false;
        try {
            // A null or non-Boolean result throws here and is caught below, so it counts as a
            // failure.
            success = (Boolean) callable.call();
        } catch (Exception e) {
            LOG.warn("Exception while executing task.", e);
        }
        // A success completes the future with true. After the last failure, it completes with false.
        if (!success) {
            numRetries++;
            // Example with maxRetries 3: the callable runs up to four times, sleeping 5, 10 and 20
            // seconds between attempts, before the future is set to false.
            if (numRetries > maxRetries) {
                LOG.fatal("Proceso no se temrinó después de " + maxRetries + " reintentos.");
                set(false);
            } else {
                LOG.info("El proceso no terminó satisfactoriamente, reitentando en " + currentWait + " segundos (num reintentos: " + numRetries + ", max "
                    + maxRetries + ")");
                try {
                    // The sleep blocks the executor thread that is running this task; an interrupt
                    // is only logged and the retry still goes ahead.
                    Thread.sleep(unit.toMillis(currentWait));
                } catch (InterruptedException e) {
                    LOG.warn("El proceso fue interrumpido.", e);
                }
                retry();
            }
        } else {
            set(true);
        }
    }
}
