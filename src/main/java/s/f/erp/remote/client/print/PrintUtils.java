/*
 * Finds a javax.print PrintService by its exact name among the services PrinterJob reports, and
 * can clear the cached printer lookup kept in the current AppContext so that a later search sees
 * the current set of printers.
 */
package s.f.erp.remote.client.print;

import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.log4j.Logger;

import sun.awt.AppContext;

public class PrintUtils {

    static Logger logger = Logger.getLogger(PrintUtils.class);

    public synchronized static PrintService getPrintServiceByName(String printerName) {

        logger.debug("PrinterName: " + printerName);
        PrintService ps = null;
        if (printerName != null) {
            PrintService[] printers = PrinterJob.lookupPrintServices();
            for (PrintService printService : printers) {
                // The loop has no break, so when several services share a name the last match is
                // returned; the comparison is exact and case-sensitive.
                if (printService.getName().equals(printerName)) {
                    ps = printService;
                }
            }
        }

        return ps;

    }

    public static void refreshSystemPrinterList() {
        Class[] classes = PrintServiceLookup.class.getDeclaredClasses();
        for (int i = 0; i < classes.length; i++) {
            if ("javax.print.PrintServiceLookup$Services".equals(classes[i].getName())) {

                // Removes the entry keyed by PrintServiceLookup's nested Services class from the
                // current AppContext, so that later lookups start from a fresh entry.
                AppContext.getAppContext().remove(classes[i]);
                logger.info("Refreshed Printer List");
                break;
            }
        }
    }
}
