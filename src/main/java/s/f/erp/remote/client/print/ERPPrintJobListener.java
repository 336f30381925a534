/*
 * Reacts to javax.print job events for jobs started by ERPPrintPDF.printPDF. Data transfer and job
 * completion are only logged at debug level, while failure, cancellation and a request for
 * attention each throw an IllegalStateException that names the printer. printPDF registers a new
 * instance for each job and converts any IllegalStateException raised in its try block into an
 * InvalidDataException that keeps the same message.
 */
package s.f.erp.remote.client.print;

import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.apache.log4j.Logger;

public class ERPPrintJobListener implements PrintJobListener {

    Logger logger = Logger.getLogger(ERPPrintJobListener.class);

    @Override
    public void printDataTransferCompleted(PrintJobEvent pje) {
        // The printer name is reached through the event's job and then its print service, so the
        // log line shows which printer received the data.
        String printServiceName = pje.getPrintJob().getPrintService().getName();
        logger.debug("Terminó la transmisión de datos a la impresora con nombre: " + printServiceName);
    }

    @Override
    public void printJobCompleted(PrintJobEvent pje) {
        logger.debug("Trabajo de impresión completado exitosamente.");
    }

    @Override
    public void printJobFailed(PrintJobEvent pje) {
        String printServiceName = pje.getPrintJob().getPrintService().getName();
        throw new IllegalStateException("Trabajo de impresión FALLIDO. Impresora: " + printServiceName);
    }

    @Override
    public void printJobCanceled(PrintJobEvent pje) {
        String printServiceName = pje.getPrintJob().getPrintService().getName();
        throw new IllegalStateException("Trabajo de impresión CANCELADO. Impresora: " + printServiceName);
    }

    /**
     * The end of the event stream needs no action.
     */
    @Override
    public void printJobNoMoreEvents(PrintJobEvent pje) {
    }

    @Override
    public void printJobRequiresAttention(PrintJobEvent pje) {
        String printServiceName = pje.getPrintJob().getPrintService().getName();
        throw new IllegalStateException("Se encontraron problemas al tratar de imprimir, se requiere la atención del usuario, posibles causas: falta de papel, sin tinta, etc... Impresora: " + printServiceName);
    }

}
