package s.f.erp.utils.fs.watcher;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Base de los monitores: llama a {@link #doInterval()} cada intervalo de segundos, empezando un
 * intervalo después de {@link #start()}, y reparte los eventos entre los listeners registrados.
 */
public abstract class AbstractResourceWatcher {

    private final long intervalMillis;
    private final String name;
    private final List<IFileListener> listeners = new CopyOnWriteArrayList<IFileListener>();
    private Timer timer = null;
    private final Logger logger = Logger.getLogger(AbstractResourceWatcher.class);

    /**
     * @param intervalSeconds segundos entre cada revisión
     * @param name nombre del hilo que hace las revisiones
     */
    public AbstractResourceWatcher(int intervalSeconds, String name) {
        this.intervalMillis = intervalSeconds * 1000L;
        this.name = name;
    }

    /**
     * Inicia las revisiones periódicas. Un error en una revisión se registra en el log y no detiene
     * las siguientes.
     *
     * @throws IllegalArgumentException si el intervalo no es positivo
     */
    public synchronized void start() {
        if (timer != null) {
            return;
        }
        Timer t = new Timer(name);
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    doInterval();
                } catch (RuntimeException e) {
                    logger.error(name + " Error durante la revisión del monitor", e);
                }
            }
        }, intervalMillis, intervalMillis);
        timer = t;
    }

    /**
     * Detiene las revisiones; la que esté en curso termina normalmente.
     */
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Una revisión del recurso vigilado.
     */
    protected abstract void doInterval();

    public void addListener(IFileListener listener) {
        listeners.add(listener);
    }

    protected void monitoringStarted(Object monitoredResource) {
        for (IFileListener l : listeners) {
            l.onStart(monitoredResource);
        }
    }

    protected void monitoringStopped(Object notMonitoredResource) {
        for (IFileListener l : listeners) {
            l.onStop(notMonitoredResource);
        }
    }

    protected void resourceAdded(Object newResource) {
        for (IFileListener l : listeners) {
            l.onAdd(newResource);
        }
    }

    protected void resourceChanged(Object changedResource) {
        for (IFileListener l : listeners) {
            l.onChange(changedResource);
        }
    }

    protected void resourceDeleted(Object deletedResource) {
        for (IFileListener l : listeners) {
            l.onDelete(deletedResource);
        }
    }
}
