/*
 * Prints a PDF file on a printer chosen by name, using one of two routes that share the same name
 * check and stream handling. printPDF wraps the file as a Printable, submits it through a
 * DocPrintJob with an ERPPrintJobListener attached, and maps loading, print and listener errors to
 * InvalidDataException. printPDFNoListener passes the printer name straight to the PDF library's
 * own print call, and it refreshes the cached printer list once if the name is not found. Both
 * methods are synchronized on the instance, so one object prints one file at a time.
 */
package s.f.erp.remote.client.print;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdfPrint.PDFPrint;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import org.apache.log4j.Logger;

import s.f.util.InvalidDataException;

public class ERPPrintPDF {

    Logger logger = Logger.getLogger(ERPPrintPDF.class);

    public ERPPrintPDF() throws InvalidDataException {

    }

    public synchronized void printPDF(File pdfFile, String printerName, String password) throws InvalidDataException {

        // An empty name is rejected here rather than reaching the lookup, which would find no
        // printer.
        if (printerName == null || printerName.length() <= 0) {
            throw new InvalidDataException("No se suministró un nombre de impresora válido");
        }

        PrintService ps = PrintUtils.getPrintServiceByName(printerName);
        if (ps == null) {
            throw new InvalidDataException("No se encontró impresora: " + printerName);
        }

        FileInputStream fis = null;
        try {

            fis = new FileInputStream(pdfFile);
            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            // The job name shown in the printer queue is the bare file name, for example
            // report.pdf for /tmp/out/report.pdf.
            aset.add(new JobName(pdfFile.getName(), Locale.getDefault()));

            // A password supplier is given only when a password was passed, and it returns that
            // one password in a one-element array; otherwise null is passed.
            PDFPrint pdfPrint = new PDFPrint(fis, password == null ? null : () -> new String[] { password });
            // With the SERVICE_FORMATTED.PRINTABLE flavor the print service calls back into the
            // PDFPrint object to render each page instead of receiving raw PDF bytes.
            SimpleDoc printDoc = new SimpleDoc(pdfPrint, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
            DocPrintJob docPrint = ps.createPrintJob();
            docPrint.addPrintJobListener(new ERPPrintJobListener());
            docPrint.print(printDoc, aset);

        } catch (PDFException e) {
            throw new InvalidDataException("No se pudo cargar el archivo para imprimir " + pdfFile);
        } catch (PrintException e) {
            throw new InvalidDataException("No se pudo imprimir el archivo " + pdfFile);
        } catch (IllegalStateException e) {
            // This is how ERPPrintJobListener's failure, cancel and attention exceptions reach the
            // caller, with the message that names the printer kept intact.
            throw new InvalidDataException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new InvalidDataException("No se encontró el archivo a imprimir " + pdfFile);
        } finally {
            // The stream is closed whether printing worked or not, and a close error is swallowed
            // so it cannot replace the exception already being thrown.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public synchronized void printPDFNoListener(File pdfFile, String printerName, String password, PrintRequestAttributeSet attrs) throws InvalidDataException {

        if (printerName == null || printerName.length() <= 0) {
            throw new InvalidDataException("No se suministró un nombre de impresora válido");
        }
        // Unlike printPDF, a failed lookup is retried once after refreshing the system printer
        // list, so a printer added while the program runs can still be found.
        PrintService service = PrintUtils.getPrintServiceByName(printerName);
        if (service == null) {
            PrintUtils.refreshSystemPrinterList();
            service = PrintUtils.getPrintServiceByName(printerName);
        }
        if (service == null) {
            throw new InvalidDataException("No se encontró impresora: " + printerName);
        }
        // Callers may pass null, and a new set is used in that case; a set supplied by the caller
        // gets the JobName added below.
        if (attrs == null) {
            attrs = new HashPrintRequestAttributeSet();
        }

        FileInputStream fis = null;
        try {

            fis = new FileInputStream(pdfFile);
            PDFPrint pdfPrint = new PDFPrint(fis, password == null ? null : () -> new String[] { password });
            attrs.add(new JobName(pdfFile.getName(), Locale.getDefault()));
            // The printer is named again here and library default settings are used; the service
            // looked up above only confirms that the name exists.
            pdfPrint.print(printerName, new PrintSettings(), attrs);

        } catch (PDFException e) {
            logger.debug("No se pudo cargar el archivo para imprimir " + pdfFile, e);
            throw new InvalidDataException("No se pudo cargar el archivo para imprimir " + pdfFile);
        } catch (FileNotFoundException e) {
            logger.debug("No se encontró el archivo a imprimir " + pdfFile, e);
            throw new InvalidDataException("No se encontró el archivo a imprimir " + pdfFile);
        } catch (PrinterException e) {
            logger.debug("Hubo un error al imprimir el archivo" + pdfFile + " " + e.getMessage(), e);
            throw new InvalidDataException("Hubo un error al imprimir el archivo" + pdfFile + " " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    logger.debug("Error cerrando el stream del archivo a imprimir ", ex);
                }
            }
        }
    }
}
