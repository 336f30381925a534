/*
 * Prints one PDF file using the printer name and print attributes a PrintConfig holds at
 * construction, so later changes to that config do not reach an instance already built.
 */
package s.f.erp.remote.client.file;

import java.io.File;

import javax.print.attribute.PrintRequestAttributeSet;

import org.apache.log4j.Logger;

import s.f.erp.remote.client.config.PrintConfig;
import s.f.erp.remote.client.print.ERPPrintPDF;
import s.f.util.InvalidDataException;

public class ERPFilePrinting {

    private Logger logger = Logger.getLogger(ERPFilePrinting.class);
    File toPrint = null;
    String printerName = null;
    PrintRequestAttributeSet attrs = null;

    public ERPFilePrinting(File toPrint, PrintConfig config) {
        this.toPrint = toPrint;
        this.printerName = config.getPrinterName();
        this.attrs = config.getPrintAttrs();
    }

    public void printFile() throws InvalidDataException {
        ERPPrintPDF p = new ERPPrintPDF();
        p.printPDFNoListener(toPrint, printerName, null, attrs);
    }
}
