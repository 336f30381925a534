/*
 * Sends a byte payload to a remote CFDI import web service through an Axis2 stub, reads the status
 * codes it returns, and after a successful request queues file downloads and e-mail sends for the
 * accepted results. `send` builds the endpoint and credentials, calls `importar` and turns
 * transport failures into exceptions. `procesaResponse` checks the request-level status and passes
 * results to `procesaResult`, which maps each result's status, plus a numeric code pulled from its
 * message, to `RemoteException`, `BusinessException` or `InvalidDataException`. `sendCompleted`
 * walks the same response and calls `downloadCFD` and `sendCFD` for each accepted result when the
 * configuration allows it. The three message-code helpers share `ERPClientUtils.extractStatus` and
 * the range checks at the end.
 */
package s.f.erp.remote.client.invoice;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.Ambiente;
import s.f.erp.remote.client.config.DownloadsConfig;
import s.f.erp.remote.client.config.Modalidad;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.config.SendEmailConfig;
import s.f.erp.remote.client.logging.ResultadoResponseWrapper;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.erp.utils.fs.watcher.BaseListener;
import s.f.erp.ws.cfdi.CFDIStub;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * One sender instance is tied to one monitored source, given by `monitorID` and `source`.
 * Credentials, environment, watcher and the download and e-mail configurations come from getters
 * that live outside this class.
 */
public class ERPGeneracionSender1 extends AbstractERPSender {

    /**
     * Client controller taken from the application singleton. It receives main-table rows,
     * main-log lines, queued downloads and queued e-mail senders.
     */
    private ClientApp application;
    private Logger log = Logger.getLogger(this.getClass());
    /**
     * Named logger that only `logCorrectResult` writes to, so successful results are kept apart
     * from the class logger.
     */
    private Logger correctLog = Logger.getLogger("ERPClientLogCorrect");
    /**
     * Per-result `estatus` values: 1 means the document was imported and -1 means it was rejected.
     * Any other value is handled by neither branch of `procesaResult`.
     */
    private final int STATUS_IMPORTACION_CORRECTO = 1;
    private final int STATUS_IMPORTACION_INCORRECTO = -1;
    /**
     * Request-level statuses after which the response carries a list of results worth examining.
     */
    private final int STATUS_REQUEST_CORRECTO_200 = 200;
    private final int STATUS_REQUEST_CORRECTO_201 = 201;
    /**
     * Codes pulled from the message of a cancellation result that mark the cancellation as failed.
     */
    private final int CANCELACION_ERROR_203 = 203;
    private final int CANCELACION_ERROR_204 = 204;
    private final int CANCELACION_ERROR_205 = 205;
    /**
     * Code pulled from a result message that marks a business-rule rejection rather than a data or
     * server error.
     */
    private final int ERROR_NEGOCIO_621 = 621;
    /**
     * Values of `ResultadoCreacion.getOperacion()`: 1 created, 2 already existed, 0 cancelled, -1
     * parse error.
     */
    private final int OPERACION_CREACION = 1;
    private final int OPERACION_YA_CREADO = 2;
    private final int OPERACION_CANCELACION = 0;
    private final int OPERACION_ERROR_PARSEO = -1;

    /**
     * The super constructor takes the same values in a different order. The controller is read
     * from the `ERPClientApp` singleton, so that application must already be initialised when a
     * sender is built.
     */
    public ERPGeneracionSender1(BaseListener listener, Object data, String monitorID, String dataSource, MonitorConfig config, Map paquete) {

        super(config, listener, monitorID, paquete, dataSource, data);
        this.application = ERPClientApp.getApplication().clientController;

    }

    /**
     * A new stub is built on every call and its transport is released in `finally`. Every catch
     * rethrows, so the result is returned only when `importar` completed; callers get either the
     * `RespuestaCreacion` or an exception.
     */
    @Override
    public CFDIStub.RespuestaCreacion send(ConfigurationContext configurationContext, byte[] data) throws InvalidDataException, RemoteException {
        CFDIStub.ImportarResponse importarResponse = null;
        String endpoint = getEndpoint();

        // Create stub
        CFDIStub stub = new CFDIStub(configurationContext, endpoint);
        // Axis2 option that turns off chunked transfer encoding for this request.
        stub._getServiceClient().getOptions().setProperty("__CHUNKED__", Boolean.FALSE);
        // The Axis2 call timeout comes from the global `CONFIG`, in milliseconds.
        stub._getServiceClient().getOptions().setTimeOutInMilliSeconds(CONFIG.axisConnectionTimeout.intValue());

        log.debug(endpoint);

        try {
            CFDIStub.Importar params = getCFDIImportarParams(data);
            importarResponse = stub.importar(params);

        } catch (java.rmi.RemoteException e) {
            Throwable t = e.getCause();
            if (t instanceof ConnectTimeoutException) {
                throw new RemoteException("Se alcanzó el limite de tiempo para espera de respuesta del servidor.", e);
            } else if (t instanceof ConnectException) {
                throw new RemoteException("Conexión rechazada - Ocurrio un error mientras se intentaba establecer conexión con el servidor", e);
            } else {
                throw new RemoteException("No se pudo establecer conexión con el servidor para importar la información ", e);
            }
        } catch (IOException e) {
            // Before the IOException is converted to `InvalidDataException` naming the source, it
            // is shown as an ERROR row in the main table with the current date.
            application.addToMainTable(monitorID, source, "ERROR", e.getMessage(), new Date());
            log.error("IOException " + e.getMessage());
            log.debug("IOException", e);
            throw new InvalidDataException("[ERROR] Ocurrió un error mientras se intentaba envíar la información "
                    + source);
        } finally {
            try {
                // Runs whether or not the call succeeded. A failure here is only logged at debug
                // level, so it cannot replace the exception already being thrown.
                stub._getServiceClient().cleanupTransport();
            } catch (Exception e) {
                log.debug("Error cleanupTransport()", e);
            }
        }

        return importarResponse.get_return();

    }

    private String getEndpoint() {
        String url = "http://testing.invoicing.example/ws/services/CFDI";
        try {
            String inUseHost = ERPClientApp.getApplication().getUsingHost();
            if (getEnvironment() == Ambiente.PRODUCCION) {
                url = new URL("https", inUseHost, "/ws/services/CFDI").toString();
            }

        } catch (MalformedURLException e) {
            log.debug("MalformedURLException ", e);
        }

        return url.toString();
    }

    /**
     * Fills the import request with user, password, a zip flag fixed at false, and the raw bytes
     * wrapped as a `DataHandler` attachment.
     */
    private CFDIStub.Importar getCFDIImportarParams(byte[] data) throws InvalidDataException {
        CFDIStub.Importar imp = new CFDIStub.Importar();
        imp.setPassword(getPassword());
        imp.setUsuario(getUserName());
        boolean zip = false;
        imp.setZip(zip);

        DataSource ds = new ByteArrayDataSource(data);
        imp.setArchivoConector(new DataHandler(ds));

        StringBuilder msg = new StringBuilder();
        msg.append("Creado objeto CFDIImportar");
        msg.append(" userName ").append(getUserName());
        // The password is replaced by asterisks so the debug line never contains it.
        msg.append(" password ").append("****");
        msg.append(" fileContent ").append(data);
        msg.append(" isZip ").append(zip);
        log.debug(msg.toString());
        return imp;
    }

    /**
     * Returns -1 for an unexpected type. For 200/201 it returns the request status once one result
     * passes `procesaResult`, or 0 if the list is null or no result passes. A 5xx status, or a 5xx
     * code inside the message, throws `RemoteException`. Any other status is returned as is.
     */
    @Override
    public Integer procesaResponse(Object obj) throws RemoteException {
        if (!(obj instanceof CFDIStub.RespuestaCreacion)) {
            log.warn(String.format("Se esperaba: %s pero se obtuvo: %s . Nada que procesar.", CFDIStub.RespuestaCreacion.class, obj.getClass()));
            return -1;
        }

        Integer returnStatus = null;
        CFDIStub.RespuestaCreacion response = (CFDIStub.RespuestaCreacion) obj;

        // Never changed here, so the watcher is always told not to delete the source.
        boolean delete = false;
        int responseStatus = response.getEstatus();
        returnStatus = responseStatus;
        String responseMsg = response.getMensaje();

        if (responseStatus == STATUS_REQUEST_CORRECTO_200
                || responseStatus == STATUS_REQUEST_CORRECTO_201) { // Solo cuando el status es 200 o 201 se desglozan los resultados
            if (response.getResultadosCreacion() != null) {
                if (response.getResultadosCreacion().length > 0) {
                    log.info("Respuesta con " + response.getResultadosCreacion().length + " resultado(s)");
                }
            }

            // Only the first result processed without errors is handled; its request status is returned
            int i = 1;
            // Checked separately from the logging guard above, which also handles null. A 200/201
            // response without results returns 0 and the watcher is not notified.
            if (response.getResultadosCreacion() == null) {
                return 0;
            }
            for (CFDIStub.ResultadoCreacion result : response.getResultadosCreacion()) {
                try {
                    log.info(String.format("Desglozando resultado[%s]", i++));
                    if (result == null) {
                        continue;
                    }
                    // A `RemoteException` from `procesaResult` is not caught in this loop. A
                    // server error in any result reached before a successful one aborts processing
                    // and propagates to the caller.
                    procesaResult(result);

                    // The watcher is notified once, for the first result that passes, and the
                    // method returns at once; later results are not examined.
                    getWatcher().actionsAfterProcessed(delete, source);
                    return returnStatus;

                } catch (InvalidDataException ex) {
                    log.error("InvalidDataException ", ex);

                } catch (BusinessException ex) {
                    // business errors are skipped without logging
                }

            } // for
            // Reached when every result was null or raised a data or business error.
            return 0;
        } else if (isServerError(responseStatus) || handleServerError(responseMsg)) {
            // El servidor tiene problemas, se reintenta el envio
            throw new RemoteException("El servidor regresó un estatus de error, se reintentará enviar la información.");
        }

        // Non-2xx, non-5xx statuses go back unchanged; for example 400 returns 400, and the
        // watcher is not notified.
        return returnStatus;
    }

    /**
     * Procesa el resultado de la creación de comprobantes. Se encarga de
     * interpretar el resultado obtenido y actuar en consecuencia: errores del
     * servidor generan RemoteException, errores de negocio BusinessException y
     * errores de validación InvalidDataException.
     *
     * @param result
     * @throws RemoteException si el servidor reporta un error
     */
    private String procesaResult(CFDIStub.ResultadoCreacion result)
            throws RemoteException, InvalidDataException, BusinessException {

        String resultMessage = result.getMensaje();
        int intResultStatus = result.getEstatus();
        boolean serverErrorFound = false;
        String serverErrorMSG = "Se encontró un error en el servidor, operacion: %s, mensaje: %s, se reintentará enviar la información";
        log.info(String.format("ResultEstatus:%s ResultMensaje:%s", result.getEstatus(),result.getMensaje() ));

        // `folioSerie` puts the folio before the serie, so folio 15 and serie "A" give "15A". This
        // text appears in every message built below.
        Long folio = result.getFolio();
        String serie = Utils.cleanString(result.getSerie());
        String folioSerie = folio + serie;

        // Estatus -1 never returns normally. A 5xx code in the message is checked first and becomes
        // RemoteException, then code 621 becomes BusinessException, and anything else becomes
        // InvalidDataException.
        if (intResultStatus == STATUS_IMPORTACION_INCORRECTO) {
            //error del servidor 
            serverErrorFound = handleServerError(resultMessage);
            if (serverErrorFound) { //** reportar error del servidor  ** /
                throw new RemoteException("Se encontró error del servidor | " + result.getMensaje());
            }

            if (handleErrorNegocio(resultMessage)) { //** error de negocio **/
                throw new BusinessException(null, null, resultMessage);
            }

            //Validación de comprobante con errores      
            throw new InvalidDataException("Ocurrieron errores al procesar la información | " + resultMessage);
        }

        //** IMPORTACION_CORRECTO : Las operaciones pueden ser tanto creación como cancelación **/
        if (intResultStatus == STATUS_IMPORTACION_CORRECTO) {
            // Only 0, 1 and 2 are handled. A parse-error operation (-1) with `estatus` 1 falls
            // through and is still logged as correct.
            int intOperacion = result.getOperacion();
            if (intOperacion == OPERACION_CANCELACION) {
                serverErrorFound = handleServerError(resultMessage);
                //error de cancelación
                boolean cancelError = handleCancelacionError(resultMessage);
                if (cancelError) {
                    throw new InvalidDataException("Ha ocurrido un error al cancelar el comprobante "
                            + folioSerie + " | " + resultMessage);
                } else {
                    if (serverErrorFound) {
                        throw new RemoteException(String.format(serverErrorMSG, "CANCELACION", result.getMensaje()));

                    }

                    // No code, or any other code, means the cancellation counts as successful.
                    resultMessage = "El comprobante " + folioSerie + " ha sido Cancelado";
                }
            } else if (intOperacion == OPERACION_CREACION) {
                // The server-error check comes before the business check, so a 5xx message causes
                // a retry instead of a business rejection.
                serverErrorFound = handleServerError(resultMessage);
                if (serverErrorFound) {
                    //** reportar error del servidor  ** /
                    throw new RemoteException(String.format(serverErrorMSG, "CREACION", result.getMensaje()));

                }

                // Unlike the estatus -1 branch, a business error on creation carries serie and
                // folio.
                if (handleErrorNegocio(resultMessage)) {
                    //** error de negocio **/
                    throw new BusinessException(serie, folio, resultMessage);
                }
                resultMessage = "El comprobante ha sido creado con " + folioSerie;
            } else if (intOperacion == OPERACION_YA_CREADO) {
                // The message is not inspected for this operation, so no exception can come from
                // it.
                resultMessage = "El comprobante " + folioSerie + " ya existía y no fue modificado";
                // ya existía
            }
            // Both the raw status/message pair and the composed note go to the correct-results
            // log. An `estatus` other than 1 or -1 skips both branches and returns the original
            // message without logging.
            logCorrectResult(source, String.format("ResultEstatus:%s ResultMensaje:%s", result.getEstatus(),result.getMensaje() ));
            logCorrectResult(source, resultMessage);
        }
        return resultMessage;
    }

    @Override
    public synchronized void sendCompleted(Object obj) {

        if (!(obj instanceof CFDIStub.RespuestaCreacion)) {
            log.warn("Se esperaba " + CFDIStub.RespuestaCreacion.class + " pero se obtuvo " + obj.getClass());
            return;
        }

        CFDIStub.RespuestaCreacion response = (CFDIStub.RespuestaCreacion) obj;
        CFDIStub.ResultadoCreacion resultIndividual = null;
        boolean sendPDF = false;
        boolean downloadsAllowed = false;
        DownloadsConfig downsConfig = getDownsConfig();
        SendEmailConfig sendConfig = getSendConfig();

        if (downsConfig != null) {
            downloadsAllowed = downsConfig.isDownloadsAllowed();

        }
        if (sendConfig != null) {
            sendPDF = sendConfig.isSendAllowed();

        }

        int respStatus = response.getEstatus();
        log.info(new ResultadoResponseWrapper(respStatus, response.getMensaje()));
        if (respStatus == STATUS_REQUEST_CORRECTO_200 || respStatus == STATUS_REQUEST_CORRECTO_201) {
            CFDIStub.ResultadoCreacion[] respCreacion = response.getResultadosCreacion();
            int numResultados = 0;
            if (respCreacion != null) {
                numResultados = respCreacion.length;
            }

            if (numResultados > 0) {
                for (int i = 0; i < numResultados; i++) {
                    resultIndividual = respCreacion[i];
                    // Null or rejected results are skipped, so one bad entry does not stop the
                    // others.
                    if (resultIndividual != null && resultIndividual.getEstatus() == 1) { // descargar archivo y enviar si se puede y se encuentra configurado
                        if (downloadsAllowed) {
                            downloadCFD(resultIndividual, downsConfig);
                        }

                        if (sendPDF) {
                            sendCFD(resultIndividual, sendConfig);
                        }

                    }
                }
            } else {
                // A null or empty results list is reported in the main log with an ERROR prefix;
                // nothing is queued.
                application.addToMainLog(String.format("[ERROR] No se recibieron resultados que procesar para descargar o enviar."));
                log.info(String.format("[ERROR] No se recibieron resultados que procesar para descargar o enviar."));
                log.debug(String.format("Estatus=%s Mensaje=%s", response.getEstatus(), response.getMensaje()));
            }
        }
    }

    /**
     * Descarga los archivos recibidos. Las caracteristicas de la descarga se
     * obtienen del objeto downsConfig. Soporta descarga de archivos múltiples
     * (PDF,XML)
     *
     * @param resultIndividual
     * @param downloadsConfig
     */
    private synchronized void downloadCFD(CFDIStub.ResultadoCreacion resultIndividual, DownloadsConfig downloadsConfig) {
        int operacion = resultIndividual.getOperacion();
        int estatus = resultIndividual.getEstatus();

        String serie = resultIndividual.getSerie();
        Long folio = resultIndividual.getFolio();
        StringBuilder msg;

        File downloadsDir = downloadsConfig.getDownloadDir();
        boolean reDownload = downloadsConfig.isReDownloadFiles();
        // With no download directory or a result that is not accepted, nothing is queued and
        // nothing is logged.
        if (downloadsDir == null || estatus != 1) {
            return;
        }

        // An already-existing document is skipped unless re-download is configured. The skip is
        // logged, and neither XML nor PDF is queued.
        if (operacion == OPERACION_YA_CREADO && !reDownload) {
            msg = new StringBuilder();
            msg.append("No se descarga PDF, el comprobante: ").append(serie).append(folio);
            msg.append(", ya habia sido creado y no se puede modificar.");
            application.addToMainLog(msg.toString());
            log.info(msg.toString());
            return;
        }

        boolean downloadPDF = downloadsConfig.isDownloadPDFAllowed();
        boolean downloadXML = downloadsConfig.isDownloadXMLAllowed();
        boolean override = false;
        // Cancelled and already-existing documents set the last argument of every downloader
        // queued for this result to true.
        if (operacion == OPERACION_CANCELACION || operacion == OPERACION_YA_CREADO) {
            override = true;
        }

        // At most one XML download is queued per result, whatever the design list holds.
        // Parse-error results never queue one.
        if (downloadXML && operacion != OPERACION_ERROR_PARSEO) {
            msg = new StringBuilder();
            msg.append(String.format("Agregando descarga de XML para el comprobante serie=\"%s\" folio=\"%d\" ", serie, folio));
            application.addToMainLog(msg.toString());
            //launch downloader
            application.submitNewDownload(new ERPFileDownloader(application, getUserName(), getPassword(), folio,
                    serie, downloadsDir, getEnvironment(), Modalidad.GENERAR, monitorID, override));

        }
        if (!downloadXML) {
            log.debug("Característica de descarga de XML's  deshabilidata.");
        }

        // The design lookup comes after the XML download has been queued, so an empty list only
        // stops the PDFs.
        List<Long> listDisenosPDF = getFilesToDownload(downloadsConfig, serie);
        if (listDisenosPDF.isEmpty()) {
            msg = new StringBuilder();
            msg.append("No se pudo descargar el comprobante '").append(serie).append(folio).append("'");
            msg.append(" no se encontró diseño configurado ni diseño predeterminado.");
            application.addToMainLog(msg.toString());
            log.warn(msg.toString());
            return;
        }
        Long descargaDiseno;
        if (downloadPDF && operacion != OPERACION_ERROR_PARSEO) {

            for (int j = 0; j < listDisenosPDF.size(); j++) {
                descargaDiseno = listDisenosPDF.get(j);
                // Entries equal to -1 are skipped; the list [-1, 7] queues only design 7.
                if (descargaDiseno.longValue() == -1L) {
                    continue;
                }

                msg = new StringBuilder();
                msg.append("Agregando descarga de PDF para el comprobante serie=").append(serie);
                msg.append(" folio=").append(folio);
                msg.append(" con diseño: ").append(descargaDiseno);
                log.info(msg.toString());
                application.addToMainLog(msg.toString());
                //launch downloader
                application.submitNewDownload(new ERPFileDownloader(application, getUserName(), getPassword(), descargaDiseno, folio,
                        serie, downloadsDir, getEnvironment(), Modalidad.GENERAR, monitorID, override));
            }

        }
        if (!downloadPDF) {
            log.debug("Característica de descarga de PDF's se encuentra deshabilidata.");
        }

    }

    /**
     * Obtiene la lista de diseños para descargar para la serie indicada
     *
     * @param downloadsConfig
     * @param serie
     * @return diseños configurados para la serie, o el diseño predeterminado
     */
    private synchronized List<Long> getFilesToDownload(DownloadsConfig downloadsConfig, String serie) {
        // Series designs win; the default is used only when none are configured. Serie "A" with no
        // designs and default 3 gives [3]; with no default either, the list is empty.
        Long disenoDefault = downloadsConfig.getDisenoDefault();
        List<Long> configuredDesigns = downloadsConfig.getDesignsBySerie(serie);
        if ((configuredDesigns.isEmpty()) && (disenoDefault != null)) {
            configuredDesigns.add(disenoDefault);
        }

        return configuredDesigns;
    }

    /**
     * En caso de tener configurado envio por correo electronico se procede
     * agregar en la cola de procesos de envio de archivos
     *
     * @param resultIndividual
     * @param sendConfig
     */
    public void sendCFD(CFDIStub.ResultadoCreacion resultIndividual, SendEmailConfig sendConfig) {

	    // Only `estatus` -1 is refused here. `sendCompleted` already calls this only with
	    // `estatus` 1, but the method is public and other callers reach the same check.
	    int estatus = resultIndividual.getEstatus();
            String serie = Utils.cleanString(resultIndividual.getSerie());
            Long folio = resultIndividual.getFolio();
            String uuid = Utils.cleanString(resultIndividual.getUuid());
            String to = Utils.cleanString(resultIndividual.getEmail());
            Long disenoMail = sendConfig.getEmailDesign(); // Diseño de PDF para enviar por email-es
            Long pdfDefaultDesign = sendConfig.getDefaultPDFDesign();
            Boolean zip = sendConfig.isZipAttach();
            String subject = sendConfig.getSubject();
            String customMessage = sendConfig.getMessageBody();
            boolean reSend = sendConfig.isReSendEmail();
            Map<String, Long> mailSeries = sendConfig.getEmailSeries();
            StringBuilder msg;

            // An already-existing document is e-mailed only when re-send is configured. With
            // re-send on, the note is logged and processing continues.
            if (resultIndividual.getOperacion() == OPERACION_YA_CREADO) {
		if (!reSend) {
		    msg = new StringBuilder();
		    msg.append("No se envía correo electrónico, el comprobante: ").append(serie).append(folio);
		    msg.append(", ya habia sido creado y no se puede modificar.");
		    application.addToMainLog(msg.toString());
                    log.info(msg.toString());
                    return;
		}
		msg = new StringBuilder();
		msg.append("Se re-enviará el comprobante por correo electrónico: ").append(serie).append(folio);
		msg.append(", ya habia sido creado y no se puede modificar.");
		application.addToMainLog(msg.toString());
                log.info(msg.toString());
	    }

            if (estatus != -1) {
		    // Needs a usable recipient string and a configured e-mail design before any address is
		    // filtered.
		    if (Utils.isParameterValid(to) && disenoMail != null) {
			Long enviarConDiseno = null;
			log.debug("Procesando Correos");
			// `to` is rewritten to the valid addresses only; any invalid ones are logged by
			// `procesarCorreos`.
			to = procesarCorreos(to);
			log.debug("Direcion(es) de correo(s): " + to);

			// If no e-mail series are configured or no address survived, nothing is queued and
			// nothing is logged.
			if (!mailSeries.isEmpty() && to.length() > 0) {

			    // The serie's own design is used first, then the default PDF design. With series
			    // {"A":5}, serie "B" and default 9, design 9 is used.
			    enviarConDiseno = mailSeries.get(serie);
			    if (enviarConDiseno == null && pdfDefaultDesign != null) {
				enviarConDiseno = pdfDefaultDesign;
			    }

			    if (enviarConDiseno != null) {
				log.info("Agregando proceso de envio de email");
				// The sender receives both the chosen PDF design and the separate e-mail design.
				ERPMailSender sender = new ERPMailSender(application, getUserName(), getPassword(), folio,
					serie, zip, subject, customMessage, to,
					enviarConDiseno, disenoMail, uuid,
					getEnvironment());
				application.submitNewEmailSender(sender);
			    } else {
				log.debug(String.format("No se puede enviar email, no se cuenta con un diseño de PDF válido o por default para el comprobante %s%d",
					serie, folio));
			    }
			}

		    } else {
			// Covers a missing or invalid recipient string and also a missing e-mail design,
			// though the text only mentions addresses.
			msg = new StringBuilder();
		msg.append("No se envía el CFD ").append(folio).append(serie);
		msg.append(" no se encontraron direcciones de correo electrónico válidas:");
		msg.append(" " + to);
                msg.append(".");
                log.warn(msg.toString());
                    application.addToMainLog("[ERROR] " + msg.toString());
                }
            }else{
                log.debug(String.format("No se regresó estatus correcto: %s  para el comprobante: %d%s para el correo: %s ",estatus,folio,serie,to));
                application.addToMainLog(String.format("[ERROR] No se envía el CFD %d%s  se regresó estatus incorrecto.",folio,serie,to));
            }
        }

    /**
     * `ERPClientUtils.isEmailValid` is tried first. If it rejects the address, JavaMail's strict
     * `InternetAddress` parsing gets a second chance, and a parse failure is logged and gives
     * false.
     */
    public boolean isEmailAddressValid(String address) {
        boolean res = false;
        if (Utils.isParameterValid(address)) {

            if (ERPClientUtils.isEmailValid(address)) {
                return true;
            }

            try {
                new InternetAddress(address, true);
                res = true;
            } catch (AddressException e) {
                log.error("Email no válido");
                log.debug("Email no válido", e);
            }

        }
        return res;
    }

    public String procesarCorreos(String to) {
        String result = "";
        String _to[] = to.split("[,;]");
        for (int j = 0; j < _to.length; j++) {
            String t = _to[j].trim();
            if (isEmailAddressValid(t)) {
                if (result.length() > 0) {
                    result += ",";
                }
                result += t;
            } else {
                log.error(String.format("La dirección \"%s\" no es un e-mail válido.", t));
                application.addToMainLog(String.format("[ERROR] La dirección \"%s\" no es un e-mail válido.", t));
            }
        }
        return result;
    }

    /**
     * Null or empty messages and messages without an extractable code give false. Otherwise it is
     * true only for codes 500–599.
     */
    private boolean handleServerError(String mensaje) {
        if (mensaje == null || mensaje.length() == 0) {
            return false;
        }

        Integer givenStatus = ERPClientUtils.extractStatus(mensaje);
        if (givenStatus == null) {

            return false;
        }

        return isServerError(givenStatus);

    }

    /**
     * Same extraction as `handleServerError`, but true only for code 621.
     */
    private boolean handleErrorNegocio(String mensaje) {
        if (mensaje == null || mensaje.length() == 0) {
            return false;
        }

        Integer givenStatus = ERPClientUtils.extractStatus(mensaje);
        if (givenStatus == null) {

            return false;
        }

        return isErrorNegocio(givenStatus);

    }

    /**
     * Same extraction, true only for codes 203, 204 or 205.
     */
    private boolean handleCancelacionError(String mensaje) {
        boolean cancelError = false;

        if (mensaje == null || mensaje.length() == 0) {
            return false;
        }

        Integer givenStatus = ERPClientUtils.extractStatus(mensaje);
        if (givenStatus == null) {

            return false;
        }

        cancelError = isCancelacionError(givenStatus);
        return cancelError;
    }

    public boolean isCancelacionError(int status) {
        return (status == CANCELACION_ERROR_203 || status == CANCELACION_ERROR_204
                || status == CANCELACION_ERROR_205);
    }

    @Override
    public void sendLogMessage(String msg) {
        // Any call fails with `UnsupportedOperationException`.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The range includes 500 and excludes 600, so 599 is a server error and 600 is not.
     */
    public boolean isServerError(int status) {
        return status >= 500 && status < 600;
    }

    public boolean isErrorNegocio(int status) {
        return status == ERROR_NEGOCIO_621;
    }

    /**
     * Each entry has the form "LOG_CORRECT-<source>-<message>".
     */
    public void logCorrectResult(String source, String message) {
        correctLog.info("LOG_CORRECT-" + source + "-" + message);
    }

}
