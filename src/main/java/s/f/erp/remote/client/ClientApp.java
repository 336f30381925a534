package s.f.erp.remote.client;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Callbacks the client exposes for logging, the main table, printing, and queuing download and
 * email-sending tasks.
 */
public interface ClientApp {
    public void log(final String stringBuilder);
    public void log(final File file, final String stringBuilder);
    public void addToMainLog(String string);
    public void addToMainLog(String string, Throwable ex);
    public void addToMainTable(String forma, String desc, String num, String reg, java.util.Date date);
    public void printDownloadedFile(File pdffile, String printername);
    public void submitNewDownload(Callable fileMover);
    public void submitNewEmailSender(Callable emailSender);
}
