/*
 * Declares the callbacks a client application exposes: logging messages and per-file details,
 * posting rows to a main status table with monitor ID and timestamp, printing a downloaded PDF,
 * and submitting download and email-sending work as Callable tasks.
 */
package s.f.erp.remote.client;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

public interface ClientApp {
    public void log(final String msg);
    public void log(final File file, final String detalles);
    public void addToMainLog(String string);
    public void addToMainLog(String string, Throwable ex);
    public void addToMainTable(String monitorID, String archivo, String estatus, String detalles, java.util.Date timestamp);
    public void printDownloadedFile(File pdfToPrint, String monitorID);
    public void submitNewDownload(Callable download);
    public void submitNewEmailSender(Callable emailSender);
}
