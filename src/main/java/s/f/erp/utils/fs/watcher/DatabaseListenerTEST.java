/*
 * Handles resource events on a four-worker pool. When a String row is added, it records the row's
 * SHA-1 hash as a pending watcher entry through CONFIG, then passes the row to sendData. onStart
 * forwards File resources to onAdd. The other events leave the state unchanged.
 */
package s.f.erp.utils.fs.watcher;

import java.io.File;
import java.sql.Connection;
import java.util.Date;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.utils.ERPClientUtils;

public class DatabaseListenerTEST extends BaseListener implements IFileListener {

    //Conexión a  la base de datos
    private Connection connection = null;

    //Indicador que se gusrda como datos del registro a leer en la tabla.
    private String monitorID = null;

    public DatabaseListenerTEST() {
        // Fixes the inherited pool at four worker threads.
        super(4);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Any failure while closing the connection is ignored, so cleanup cannot throw from here.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart(Object monitoredResource) {
        // Other resource types are ignored at start.
        if (monitoredResource instanceof File) {
            onAdd(monitoredResource);

        }
    }

    @Override
    public void onStop(Object notMonitoredResource) {
        //Aquí se realiza la acción cuando se deja de monitorear un recursos.

    }

    @Override
    public void onAdd(Object newResource) {
        if (newResource instanceof String) {
            String rowData = (String) newResource;
            System.out.println("Se enviará la información del query.");
            // The hash is stored with monitorID, the current date as formatted by ERPClientUtils,
            // and PENDING status. The entry is recorded before sendData runs.
            String sha1Hash = ERPClientUtils.getSha1Sum(rowData);
            CONFIG.insertDBWatcherInfo(sha1Hash, monitorID, ERPClientUtils.formatDate(new Date()), CONFIG.Status.PENDING);
            sendData(rowData);
        }
    }

    @Override
    public void onChange(Object changedResource) {
        if (changedResource instanceof String) {
            String data = (String) changedResource;
            if (data.isEmpty()) {
//Si los datos están vacíos simplemente no hago nada.
            }
        }
    }

    @Override
    public void onDelete(Object deletedResource) {

    }

    private void sendData(String rowData) {

    }

    @Override
    public void resubmit(Thread t, Exception e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void logSendError(Exception t) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
