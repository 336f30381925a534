package s.f.erp.remote.client.invoice;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import s.f.erp.remote.client.utils.RetryingFutureTask;

/**
 * Administra un pool de descargas y de elementos a enviarse por correo.
 */
public class ERPCallablesManager {

    ExecutorService downloadsExecutor = null;
    ExecutorService senderExecutor = null;
    /**
     * Crea el executor usado para mandar downloads
     *
     * @param maxThreads numero máximo de threads de descarga.
     */
    public ERPCallablesManager(int maxThreads) {
        // maxThreads must be positive, or newFixedThreadPool throws IllegalArgumentException.
        // Email sending always uses 5 threads.
        downloadsExecutor = Executors.newFixedThreadPool(maxThreads);
        senderExecutor = Executors.newFixedThreadPool(5);
    }

    /**
     * Añade una descarga al executor de descargas.
     *
     * @param download
     */
    public void submitNewDownload(Runnable download) {
        downloadsExecutor.submit(download);
    }

    /**
     * Añade el download al executor envuelto en una tarea con reintentos. El download executor limita la cantidad de
     * descargas que se pueden ejecutar al mismo tiempo.
     *
     * @param download
     */
    public void submitNewDownload(Callable download) {
        // The wrapper is given the same executor it is submitted to, so it counts against that
        // pool's limit.
        RetryingFutureTask retryingFutureTask = new RetryingFutureTask(downloadsExecutor, download, 10);
        downloadsExecutor.submit(retryingFutureTask);
    }

    /**
     * Añade el callable de envío de correo al executor de envíos.
     *
     * @param send
     */
    public void submitNewEmailSender(Callable send) {
        RetryingFutureTask retryingFutureTask = new RetryingFutureTask(senderExecutor, send, 10);
        senderExecutor.submit(retryingFutureTask);
    }

    public void issueShutdown() {
        // Already queued tasks still run, but both pools reject new submissions after this.
        downloadsExecutor.shutdown();
        senderExecutor.shutdown();
    }
}
