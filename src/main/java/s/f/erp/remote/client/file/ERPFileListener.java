package s.f.erp.remote.client.file;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.DirectoryWatcherConfig;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.invoice.AbstractERPSender;
import s.f.erp.remote.client.invoice.ERPSenderFactory;
import s.f.erp.utils.fs.watcher.BaseListener;
import s.f.erp.utils.fs.watcher.IFileListener;

/**
 * Reacts to file events in a monitored folder. Files whose lower-cased name ends with the
 * extension are recorded in CONFIG and queued for sending.
 */
public class ERPFileListener extends BaseListener implements IFileListener {

    private MonitorConfig config = null;
    private String fileExt = null;
    private ClientApp application = null;
    private String monitorID = null;
    private Logger log = Logger.getLogger(this.getClass());
    private Long maxFileSizeBytes = null;

    public ERPFileListener(MonitorConfig config, String fileExt) {
        // Passes maxEnvios 1 to BaseListener.
        this(config, fileExt, 1);
    }

    /**
     *
     * @param config: configuration of this folder
     * @param fileExt: Extension of files to monitor, send, etc...
     */
    public ERPFileListener(MonitorConfig config, String fileExt, int maxEnvios) {
        super(maxEnvios);
        this.config = config;
        // Both sides are lower-cased, so extension matching ignores case. A null fileExt throws
        // NullPointerException here.
        this.fileExt = fileExt.toLowerCase();
        monitorID = config.getMonitorID();
        application = ERPClientApp.getApplication().clientController;
        // For example, 5 MB with kilobyte set to 1024 gives 5 * 1024 * 1024 = 5,242,880 bytes.
        maxFileSizeBytes = (CONFIG.maxFileSizeMb * CONFIG.kilobyte) * CONFIG.kilobyte;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void setConfig(MonitorConfig config) {
        this.config = config;
    }

    /**
     * When the application starts
     *
     * @param monitoredResource
     */
    @Override
    public void onStart(Object monitoredResource) {
        // Files already present at start are handled like new ones, then this listener is
        // registered with the application.
        if (monitoredResource instanceof File) {
            onAdd(monitoredResource);
        }
        ERPClientApp.getApplication().setBaseListener(this);
    }

    /**
     * When a stop signal is sent to the application
     *
     * @param notMonitoredResource
     */
    @Override
    public void onStop(Object notMonitoredResource) {

    }

    /**
     * When a new file is added to the monitored resource
     *
     * @param newResource
     */
    @Override
    public void onAdd(Object newResource) {
        if (newResource instanceof File) {
            File file = (File) newResource;
            String fName = file.getName();
            if (file.isFile()) {
                application.addToMainLog("Se ha encontrado el archivo: \"" + fName + "\"");
                String auxName = fName.toLowerCase();
                if (auxName.endsWith(fileExt)) {
                    application.addToMainLog("Se enviará el archivo: \"" + fName + "\"");
                    String path = file.getAbsolutePath();
                    long lastModified = file.lastModified();
                    // The record is inserted before sendFile, whose status update refers to the
                    // same path and monitor ID.
                    CONFIG.doInserts(path, lastModified, monitorID);
                    sendFile(file);
                } else {
                    application.addToMainLog("No se enviará el archivo: \"" + fName + "\" porque no cumple con el criterio");
                }
            } else if (file.isDirectory()) {
            }

        }
    }

    /**
     * When a file is changed, moved, etc
     *
     * @param changedResource
     */
    @Override
    public void onChange(Object changedResource) {
        if (changedResource instanceof File) {
            if (((File) changedResource).isFile()) {
                File file = (File) changedResource;
                String fName = file.getName();
                application.addToMainLog("Se han detectado cambios en el archivo: \"" + fName + "\"");
                String auxFName = fName.toLowerCase();
                if (auxFName.endsWith(fileExt)) {
                    application.addToMainLog("Se enviará el archivo: " + fName);
                    String path = file.getAbsolutePath();
                    long lastModified = file.lastModified();
                    // A changed file updates its existing record instead of inserting one, then it
                    // is sent again.
                    CONFIG.updateRecord(path, lastModified, monitorID);
                    sendFile(file);
                } else {
                    application.addToMainLog("No se enviará el archivo : \"" + fName + "\" porque no cumple con el criterio");
                }
            }
        }
    }

    /**
     * The path followed by the last-modified millis: "/in/a.xml" modified at 1234 gives
     * "/in/a.xml1234".
     */
    private String getInternID(File file) {
        String path = file.getAbsolutePath();
        String lastModified = Long.toString(file.lastModified());
        return path.concat(lastModified);

    }

    /**
     * When a file is deleted
     *
     * @param deletedResource
     */
    @Override
    public void onDelete(Object deletedResource) {
        // The record is removed whatever the file's extension.
        if (deletedResource instanceof File) {
            File file = (File) deletedResource;
            String path = file.getAbsolutePath();
            CONFIG.deleteRecord(path, monitorID);
        }
    }

    /**
     * Mark the file as pending and queue a sender for it
     *
     * @param file
     */
    private synchronized void sendFile(File file) {
        // Synchronized so concurrent events queue one file at a time. isFile is checked again
        // because the file may be gone by now. Any exception is logged as an error and shown in the
        // main table, and if it came after the status update, the file stays marked pending.
        if (file.isFile()) {
            try {
                application.addToMainTable(monitorID, file.getName(), "Pendiente", "Agregando archivo a la cola de envíos", new Date());
                getInternID(file);
                CONFIG.updateCurrentFileStatus(file.getAbsolutePath(), monitorID, CONFIG.Status.PENDING);
                // The name relative to the watched folder, so a file found in a subfolder is acted on there.
                String name = ((DirectoryWatcherConfig) config.getWatcherConfig()).getWatcherDir().getAbsoluteFile().toPath().relativize(file.toPath()).toString();
                AbstractERPSender sender = ERPSenderFactory.getInstance().getSender(this, config, file, name, null);
                submitSender(sender);
            } catch (Exception e) {
                log.error("sendFile ", e);
                application.addToMainTable(monitorID, file.getName(), "ERROR", "No se pudo agregar el archivo a la cola de envíos", new Date());
            }
        }
    }

    @Override
    public void logSendError(Exception e) {
        log.error("No se pudo establecer conexión con el servidor ", e);
    }

    public void logToTable(String msg) {
    }

    @Override
    public void resubmit(Thread t, Exception e) {
        log.error(e.getMessage(), e);
        String msg = "Agregando archivo a la lista para reintentar su envío | " + e.getMessage();
        application.addToMainLog(msg);
        // The same sender thread is queued again on every call. This method itself keeps no count
        // of attempts.
        submitSender(t);
    }
}
