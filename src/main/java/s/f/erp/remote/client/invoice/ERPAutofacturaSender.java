/*
 * Uploads autofactura ticket files to the import web service and turns the reply into status rows,
 * log lines and a file action for the watcher. The base sender's thread calls send with the file
 * bytes and the shared Axis context. It then passes the returned ImportarResponse to
 * procesaResponse, whose integer result is stored as the sent data's response status, and finally
 * calls sendCompleted. Connection failures are rethrown as RemoteException so the base class
 * retries them. IO failures become InvalidDataException, which ends the attempt without a retry.
 */
package s.f.erp.remote.client.invoice;

import java.io.IOException;
import java.net.ConnectException;
import java.rmi.RemoteException;
import java.util.Date;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.Ambiente;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.logging.ResultadoResponseWrapper;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.erp.utils.fs.watcher.BaseListener;
import s.f.erp.ws.autofactura.AutoFacturaStub;
import s.f.erp.ws.autofactura.AutoFacturaStub.Importacion;
import s.f.erp.ws.autofactura.AutoFacturaStub.Importar;
import s.f.erp.ws.autofactura.AutoFacturaStub.ImportarE;
import s.f.erp.ws.autofactura.AutoFacturaStub.ImportarResponse;
import s.f.erp.ws.autofactura.AutoFacturaStub.ResultadoImportacion;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Envía al servidor archivos de tipo autofactura (tickets de compra) y procesa los mensajes de respuesta.
 */
public class ERPAutofacturaSender extends AbstractERPSender {

    /**
     * Status posibles del ticket después de que se procesó.<br/>
     * <br/>
     * TICKET_IMPORTADO_CORRECTO = 200 <br/>
     * TICKET_YA_FACTURADO = 206 <br/>
     * TICKET_YA_PROCESADO = 202 <br/>
     * REQUEST_CORRECTO = 200 <br/>
     * TICKET_ERROR = 500 <br/>
     * <br/>
     * val, atributo que representa el código de resultado de procesamiento.
     */
    private enum Estatus {

        /**
         * REQUEST_CORRECTO and TICKET_IMPORTADO_CORRECTO share the value 200, so comparing against
         * either accepts the same code; the request-level check and the per-ticket check differ
         * only by name.
         */
        REQUEST_CORRECTO(200),
        TICKET_ERROR(500),
        TICKET_YA_FACTURADO(206),
        TICKET_YA_PROCESADO(202),
        TICKET_IMPORTADO_CORRECTO(200);

        Estatus(int val) {
            this.val = val;
        }
        final int val;
    }
    /**
     * Hold the same monitor id and source name passed to the base constructor, used for the table
     * and log calls in send and procesaResponse.
     */
    private String monitorID;
    private ClientApp application;
    private String dataSource;

    /**
     * Per-instance logger named after the runtime class, separate from the base class's static
     * logger.
     */
    private Logger log = Logger.getLogger(getClass());

    public ERPAutofacturaSender(BaseListener listener, Object data, String monitorID,
            String dataSource, MonitorConfig config) {
        super(config, listener, monitorID, null, dataSource, data);

        this.monitorID = monitorID;
        this.dataSource = dataSource;
        application = ERPClientApp.getApplication().clientController;
    }

    /**
     * A new stub is built on each call over the shared configuration context, which carries the
     * HTTP client that the base class's static block stores in it.
     */
    @Override
    public ImportarResponse send(ConfigurationContext configurationContext, byte[] data) throws InvalidDataException, RemoteException {
        ImportarResponse response = null;

        String url = getEndpoint();
        AutoFacturaStub stub = new AutoFacturaStub(configurationContext, url);
        // Requests go out unchunked, and the call timeout uses the same
        // CONFIG.axisConnectionTimeout as the base class's connection and socket timeouts.
        stub._getServiceClient().getOptions().setProperty("__CHUNKED__", Boolean.FALSE);
        stub._getServiceClient().getOptions().setTimeOutInMilliSeconds(CONFIG.axisConnectionTimeout);

        ImportarE impE = new ImportarE();
        Importar imp = new Importar();

        //Mandar el file en el request para enviar información al servidor
        try {
            // toDataHandler gives null only for null bytes; when called from the base class the
            // bytes come from getBytes, which throws instead of returning null.
            imp.setFile(toDataHandler(data));
            impE.setImportar(imp);

            AutoFacturaStub.ClientId user = new AutoFacturaStub.ClientId(getUserName());
            AutoFacturaStub.Password pwd = new AutoFacturaStub.Password(getPassword());
            response = stub.importar(impE, user, pwd).getImportarResponse();


        } catch (RemoteException e) {
            // The cause picks the message: a connect timeout and a refused connection get their
            // own text, and any other remote failure gets a generic one. All three stay
            // RemoteException, so the base loop sleeps and retries up to its retry limit.
            Throwable t = e.getCause();
            if (t instanceof ConnectTimeoutException) {
                throw new RemoteException("Se alcanzó el limite de tiempo para esperar respuesta del servidor.", e);
            } else if (t instanceof ConnectException) {
                throw new RemoteException("Conexión rechazada - Ocurrio un error mientras se intentaba establecer conexión con el servidor", e);
            }

            throw new RemoteException("No se pudo establecer conexión con el servidor para importar la información ", e);
        } catch (IOException e) {
            // The IOException is shown in the table here and rethrown as InvalidDataException,
            // which the base loop reports again and does not retry.
            application.addToMainTable(monitorID, dataSource, "ERROR", e.getMessage(), new Date());
            log.error("IOException " + e.getMessage());
            log.debug("IOException", e);

            throw new InvalidDataException("[ERROR] Ocurrió un error mientras se intentaba envíar la información ");
        } finally {
            // Runs after success or failure so the transport is released before the next send; an
            // error here is only logged at debug and does not replace the call's result or
            // exception.
            try {
                stub._getServiceClient().cleanupTransport();
            } catch (Exception e) {
                log.debug("Error cleanupTransport()", e);
            }
        }


        return response;
    }

    /**
     * Ambiente.TESTING selects the test endpoint; any other environment uses the production one.
     */
    private String getEndpoint() {
        return (Ambiente.TESTING == getEnvironment())
                ? "http://testing.autofactura.example/autofactura/ws/AutoFactura"
                : "https://autofactura.example/autofactura/ws/AutoFactura";
    }

    /**
     * Nothing follows an import, so the base class's post-send step does nothing for this sender.
     */
    @Override
    public void sendCompleted(Object response) {
    }

    /**
     * Returns the status the base class records for the sent data: on a failed request it is the
     * request status, otherwise the status of the last ticket read.
     */
    @Override
    public Integer procesaResponse(Object obj) {

        // Any other response type is logged as a warning and answered with null.
        if (!(obj instanceof ImportarResponse)) {
            log.warn(new StringBuilder().append("Se esperaba ").append(ImportarResponse.class)
                    .append(" pero se obtuvo ").append(obj.getClass()).toString());
            return null;
        }

        Integer returnStatus = null;
        ImportarResponse response = (ImportarResponse) obj;

        //Variables utilizadas para el mensaje que se registrará en la form main
        String state = "OK";
        String tblMessage = "El archivo se ha procesado sin errores";

        final String noNumTicket = "no disponible";
        final String strNoIdTran = "Id de transacción no disponible";


        Importacion impResponse = response.get_return();
        int requestStatus = impResponse.getStatus();
        String requestMsg = Utils.cleanString(impResponse.getMensaje());
        // A missing transaction id is shown as a fixed placeholder text rather than left blank.
        String idTran = ERPClientUtils.cleanString(impResponse.getIdTransaccion(), strNoIdTran);

        log.info(String.format("RequestEstatus: %s  RequestMsg: %s IdTransaccion: %s ", requestStatus, requestMsg, idTran));
        log.info(new ResultadoResponseWrapper(requestStatus, requestMsg));

        //Si se proceso sin errores, revisar cada uno de los estatus por ticket
        if (requestStatus == Estatus.REQUEST_CORRECTO.val) {

            // The loop below stops at the array's end or at the first null entry. Example: ticket
            // statuses 200, 206, then 500 give returnStatus 500 and del false.
            ResultadoImportacion[] resultados = impResponse.getResultados();

            //Indica si se debe mover o eliminar la orden de compra, cuando ocurre error se mantiene en el directorio
            boolean del = true;

            //Iterar por cada resultado y procesar estatus para enviar mensajes al cliente
            for (int i = 0; i < resultados.length && resultados[i] != null; i++) {

                ResultadoImportacion result = resultados[i];

                //Estatus del ticket procesado
                int rStatus = result.getStatus();
                returnStatus = rStatus;
                String numTicket = ERPClientUtils.cleanString(result.getNoTicket(), noNumTicket);
                String msgTicket = Utils.cleanString(result.getMensaje());

                log.info("Estatus resultado: " + rStatus);
                // 200, 206 and 202 all count as accepted tickets and only log the server message;
                // any other code logs an error that includes the ticket number.
                if (rStatus == Estatus.TICKET_IMPORTADO_CORRECTO.val
                        || rStatus == Estatus.TICKET_YA_FACTURADO.val
                        || rStatus == Estatus.TICKET_YA_PROCESADO.val) {

                    application.addToMainLog(ERPClientUtils.format(dataSource, msgTicket));

                } else {
                    //Obtener mensaje como visualiza el usuario
                    String msg = String.format(" No. Ticket %s - %s", numTicket, msgTicket);
                    //Error al procesar Ticket
                    application.addToMainLog(ERPClientUtils.format(rStatus, dataSource, msg));
                    // One rejected ticket is enough to keep the file where it is.
                    del = false;
                }
            }
            // Only reached when the request status is 200; on a failed request the watcher is not
            // told, so no file action runs.
            getWatcher().actionsAfterProcessed(del, dataSource);
        } else {
            // A failed request skips the per-ticket results entirely.
            tblMessage = "Ocurrieron errores al procesar el archivo";
            state = "ERROR";
            returnStatus = requestStatus;
            application.addToMainLog(ERPClientUtils.format(requestStatus, dataSource, requestMsg));
        }

        //Mostrar en la data table solo lo estados en general del archivo y no de las ordenes
        application.addToMainTable(monitorID, dataSource, state, tblMessage, new Date());
        return returnStatus;
    }

    /**
     * Calling this always throws UnsupportedOperationException.
     */
    @Override
    public void sendLogMessage(String msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
