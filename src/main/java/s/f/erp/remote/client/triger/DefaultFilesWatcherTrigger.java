/*
 * Runs the after-processing step for monitors configured with a directory watcher. After a file is
 * processed it finds the file with the same name in the watched directory, and on success it
 * deletes it, moves it to the configured directory or leaves it in place, writing each outcome to
 * the client's main log. The monitor configuration is looked up by monitor ID on every call.
 * Failed processing leaves the file untouched, and the two download hooks only print a message.
 */
package s.f.erp.remote.client.triger;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.DirectoryWatcherConfig;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.config.WatcherConfig;
import s.f.erp.remote.client.utils.ERPFileUtils;

public class DefaultFilesWatcherTrigger extends ERPClientTriggerPlugin {

    Logger log = Logger.getLogger(getClass());

    @Override
    public void afterProcessed(Object dataSource, boolean successfulProcessing, String monitorID) {
        ClientApp application = ERPClientApp.getApplication().clientController;

        MonitorConfig conf = ERPClientApp.getApplication().getConfig().getMonitor(monitorID);
        WatcherConfig _wc = conf.getWatcherConfig();

        System.out.println(_wc.getClass());
        DirectoryWatcherConfig _config = null;

        // Monitors with any other watcher type are passed over without a message.
        if (_wc instanceof DirectoryWatcherConfig) {

            _config = (DirectoryWatcherConfig) _wc;
            File processedFile = null;
            if (dataSource instanceof File) {
                processedFile = (File) dataSource;
                String dirUploads = _config.getWatcherDir().getAbsolutePath();
                boolean delProcessed = _config.isDelProcessed();
                log.debug("Instrucciones después de procesado el archivo.");

                File file = null;
                try {
                    // Only the processed file's name matters, because the path is rebuilt under
                    // the watched directory; for example, /tmp/a.txt with watcher directory /in
                    // becomes /in/a.txt.
                    file = new File(dirUploads, processedFile.getName());
                    // A missing file is only logged and the method continues, so a delete or move
                    // is still attempted and reports its own failure.
                    if (!file.exists()) {
                        application.addToMainLog("No se encuentra el archivo " + file.getAbsolutePath());
                    }

                } catch (Exception e) {
                    application.addToMainLog("Error al tomar acción sobre el archivo procesado " + processedFile, e);
                    return;
                }

                // When processing failed, the method skips all file actions and returns.
                if (successfulProcessing) {
                    File processedDir = _config.getDirToMove();
                    String msg = "El archivo se proceso sin errores";
                    // Deleting takes precedence, so when deletion is configured the move directory
                    // is ignored.
                    if (delProcessed) {
                        application.addToMainLog(msg + ", se borrará el archivo: \"" + file.getName() + "\"");

                        boolean deleted = file.delete();
                        if (deleted) {
                            application.addToMainLog("Se eliminó el archivo: \"" + file.getName() + "\" ");
                        } else {
                            application.addToMainLog("No se pudo eliminar el archivo: \"" + file.getAbsolutePath() + "\"  " + file.exists());
                        }
                    } else if (processedDir != null && !".".equals(processedDir.getName())) {
                        application.addToMainLog(msg + ",  se moverá el archivo: \"" + file.getName() + "\"");
                        try {
                            String mensaje = "Se movió el archivo: \"" + file.getName() + "\" al dir " + processedDir;
                            // A false result and an IOException are both written to the main log,
                            // and neither is rethrown to the caller.
                            boolean response = ERPFileUtils.moveFile(file, processedDir);

                            if (!response) {
                                mensaje = "El archivo: \"" + file.getName() + "\" no pudo ser movido al diorectorio " + processedDir;
                            }
                            application.addToMainLog(mensaje);
                        } catch (IOException e) {
                            application.addToMainLog("ERROR - No se pudo mover el archivo procesado: \"" + file.getName() + "\" a al dir" + processedDir + " | " + e.getMessage());
                            log.debug("Error al mover archivo", e);
                        }
                    } else {
                        application.addToMainLog(msg + ": \"" + file.getName() + "\"");
                    }
                }
                return;
            }

            // This is reached only for a directory watcher whose data source is not a File.
            log.warn("Data source no es un File " + dataSource.getClass());
        }
    }

    @Override
    public void beforeDownload(File file, String monitorID) {
        System.out.println("beforeDownload Called");
    }

    @Override
    public void afterDownloadXML(File file, String monitorID) {
        System.out.println("afterDownloadXML Called");
    }

}
