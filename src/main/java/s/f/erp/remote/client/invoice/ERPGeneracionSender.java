/*
 * Sends an invoice data file to a remote CFDI web service through an Axis2 stub and acts on the
 * service's reply. send wraps the bytes in an Importar request and returns a RespuestaCreacion,
 * which procesaResponse and sendCompleted each accept as a plain Object and check by type.
 * procesaResponse reads the overall status and each per-document result, writes outcomes to the
 * application's main log and table, and tells the file watcher whether the source file can be
 * removed. sendCompleted then queues XML/PDF downloads and email sends for each result whose
 * status is CORRECTO. Numeric codes are mapped by the Estatus and Operacion enums, and the handle
 * helpers pull a status code out of message text.
 */
package s.f.erp.remote.client.invoice;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Sender for the generation mode; it relies on the inherited monitorID and source fields and on
 * the credentials, environment and download/email configuration supplied by AbstractERPSender.
 */
public class ERPGeneracionSender extends AbstractERPSender {

    /**
     * Client controller taken from the application singleton at construction; every log line,
     * table row, download and email job in this class goes through it.
     */
    private ClientApp application;
    private Logger log = Logger.getLogger(getClass());
    /**
     * Separate logger used only by logCorrectResult, so successful results can be routed to their
     * own log output.
     */
    private Logger correctLog = Logger.getLogger("ERPClientLogCorrect");

    /**
     * Passes the arguments to the parent in a different order than they are received, then binds
     * the controller.
     */
    public ERPGeneracionSender(BaseListener listener, Object data, String monitorID, String dataSource, MonitorConfig config, Map paquete) {
        super(config, listener, monitorID, paquete, dataSource, data);
        application = ERPClientApp.getApplication().clientController;
    }

    /**
     * Returns the fixed default endpoint unless the environment is PRODUCCION, in which case it
     * builds an https URL from the host the application is currently using; if building that URL
     * fails, the error is only logged and the default endpoint is returned.
     */
    private String getEndpoint() {
        String url = "http://testing.cfdi-provider.example/ws/services/CFDI";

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

    @Override
    public CFDIStub.RespuestaCreacion send(ConfigurationContext configurationContext, byte[] data) throws InvalidDataException, RemoteException {
        CFDIStub.ImportarResponse importarResponse = null;
        String endpoint = getEndpoint();

        CFDIStub stub = new CFDIStub(configurationContext, endpoint);
        // Turns off chunked transfer encoding for this request, and the next line applies the
        // configured connection timeout in milliseconds.
        stub._getServiceClient().getOptions().setProperty("__CHUNKED__", Boolean.FALSE);
        stub._getServiceClient().getOptions().setTimeOutInMilliSeconds(CONFIG.axisConnectionTimeout.intValue());
        log.debug(endpoint);

        try {
            CFDIStub.Importar params = getCFDIImportarParams(data);
            importarResponse = stub.importar(params);
        } catch (RemoteException e) {
            Throwable t = e.getCause();
            if (t instanceof ConnectTimeoutException) {
                throw new RemoteException("Se alcanz\u00f3 el limite de tiempo para espera de respuesta del servidor.", e);
            } else if (t instanceof ConnectException) {
                throw new RemoteException("Conexi\u00f3n rechazada - Ocurrio un error mientras se intentaba establecer conexi\u00f3n con el servidor", e);
            }
            throw new RemoteException("No se pudo establecer conexi\u00f3n con el servidor para importar la informaci\u00f3n ", e);

        } catch (IOException e) {
            application.addToMainTable(monitorID, source, "ERROR", e.getMessage(), new Date());
            log.error("IOException " + e.getMessage());
            log.debug("IOException", e);
            throw new InvalidDataException("[ERROR] Ocurri\u00f3 un error mientras se intentaba env\u00edar la informaci\u00f3n " + source);
        } finally {
            // Runs on success and failure alike so the transport is released after every call; a
            // failure during cleanup is only logged, so it never replaces the real result or
            // exception.
            try {
                stub._getServiceClient().cleanupTransport();
            } catch (Exception e) {
                log.debug("Error cleanupTransport()", e);
            }
        }
        return importarResponse.get_return();
    }

    /**
     * Builds the request from the inherited credentials and the raw bytes, always marking the
     * payload as not zipped and sending the bytes as a DataHandler attachment.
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
        // The password is masked in the debug line, so credentials do not reach the log.
        msg.append(" password ").append("****");
        msg.append(" fileContent ").append(data);
        msg.append(" isZip ").append(zip);
        log.debug(msg.toString());

        return imp;
    }

    @Override
    public Integer procesaResponse(Object obj) throws RemoteException {
        if (!(obj instanceof CFDIStub.RespuestaCreacion)) {
            log.warn(String.format("Se esperaba: %s pero se obtuvo: %s . Nada que procesar.", CFDIStub.RespuestaCreacion.class, obj.getClass()));
            return -1;
        }
        Integer returnStatus;
        returnStatus = null;
        CFDIStub.RespuestaCreacion response = (CFDIStub.RespuestaCreacion) obj;

        boolean delete = false;
        boolean errorFound = false;
        String tMessage = "El archivo se ha procesado sin errores";
        int responseStatus = response.getEstatus();
        returnStatus = responseStatus;
        String responseMsg = response.getMensaje();
        log.debug("Leyendo respuesta");
        // 200 and 201 both count as a successful request; any other overall status goes to the
        // else branch further down.
        if (responseStatus == Estatus.REQUEST_CORRECTO.val || responseStatus == Estatus.REQUEST_CORRECTO_201.val) {
            CFDIStub.ResultadoCreacion[] creationReults = response.getResultadosCreacion();
            // A successful request with a null or empty result array is still treated as an error,
            // and the watcher is not called in that case.
            if (creationReults == null || creationReults.length <= 0) {
                tMessage = "Ocurrieron errores al procesar la informaci\u00f3n, respuesta no regres\u00f3 resultados.";
                errorFound = true;
            } else {
                log.info("Respuesta con " + creationReults.length + " resultado(s)");
                for (int i = 0; i < creationReults.length; i++) {
                    if (creationReults[i] != null) {
                        log.info(String.format("Desglozando resultado[%s]", i));
                        // A RemoteException from one result stops the loop and propagates, so the
                        // remaining results are skipped and the watcher is not called; data and
                        // business errors only set errorFound and the loop continues.
                        try {
                            returnStatus = creationReults[i].getEstatus();
                            String resultMessage = procesaResult(creationReults[i]);
                            application.addToMainLog(ERPClientUtils.format(source, resultMessage));
                        } catch (RemoteException e) {
                            throw e;
                        } catch (InvalidDataException e) {
                            // InvalidDataException carries its text in getSource, which becomes
                            // the table message.
                            tMessage = e.getSource();
                            application.addToMainLog(tMessage);
                            errorFound = true;
                        } catch (BusinessException e) {
                            tMessage = "Ocurrieron errores al procesar la informaci\u00f3n";
                            application.addToMainLog(ERPClientUtils.format(source, e.getMessage()));
                            // Business errors are also reported with the document's folio and
                            // serie through notificaErrorNegocio.
                            notificaErrorNegocio(e.getFolio(), e.getSerie(), e.getMessage(), source);
                            errorFound = true;
                        }
                    }
                }

                // The source file is flagged for deletion only if no result produced an error; the
                // watcher decides what to do with that flag.
                delete = !errorFound;
                getWatcher().actionsAfterProcessed(delete, source);
            }
        } else {
            // Failed request: the status and message are logged and shown before deciding whether
            // the failure should be raised.
            String strNoResults = "Respuesta no regres\u00f3 resultados | " + responseMsg;
            log.error(String.format("Estatus: %s Mensaje: %s", responseStatus, responseMsg));
            application.addToMainLog(strNoResults);
            application.addToMainTable(monitorID, source, "ERROR", strNoResults, new Date());
            // A 5xx overall status, or a 5xx code extracted from the message, raises
            // RemoteException; for example status 503, or a message carrying 500, throws, while
            // status 400 with no such code just returns 400.
            if (Estatus.isServerError(responseStatus) || handleServerError(responseMsg)) {
                throw new RemoteException("El servidor regres\u00f3 un estatus de error, se reintentar\u00e1 enviar la informaci\u00f3n.");
            }
            return returnStatus;
        }

        // Reached only on the successful-request path; the table row shows OK or ERROR plus the
        // last message that was set.
        String state = errorFound ? "ERROR" : "OK";
        application.addToMainTable(monitorID, source, state, tMessage, new Date());
        application.addToMainLog(ERPClientUtils.format(source, "Se termin\u00f3 de leer respuesta, consulte los mensajes anteriores."));
        return returnStatus;
    }

    /**
     * Turns one per-document result into a display message or one of three exceptions; which
     * exception is thrown tells procesaResponse how to react.
     */
    private String procesaResult(CFDIStub.ResultadoCreacion result) throws RemoteException, InvalidDataException, BusinessException {
        String resultMessage = result.getMensaje();
        int intResultStatus = result.getEstatus();
        // Status codes that Estatus does not list map to NO_ACTION_ESTATUS, and codes such as 0 or
        // 203 match no case below, so the server's message is returned unchanged and nothing is
        // written to the correct-result log.
        Estatus resultStatus = Estatus.valueOf(intResultStatus);
        boolean serverErrorFound = false;
        String serverErrorMSG = "Se encontr\u00f3 un error en el servidor, operacion: %s, mensaje: %s, se reintentar\u00e1 enviar la informaci\u00f3n";
        log.info(String.format("ResultEstatus:%s ResultMensaje:%s", result.getEstatus(), result.getMensaje()));
        Long folio = result.getFolio();
        String serie = Utils.cleanString(result.getSerie());
        // String concatenation of the Long and the serie, e.g. folio 15 and serie "A" give "15A";
        // a null folio yields "nullA".
        String folioSerie = folio + serie;
        switch (resultStatus) {
            // Every branch here throws, so control never falls through into CORRECTO; the order
            // gives server errors priority over business errors, and anything else is treated as
            // invalid data.
            case INCORRECTO:
                serverErrorFound = handleServerError(resultMessage);
                if (serverErrorFound) {
                    throw new RemoteException("Se encontr\u00f3 error del servidor | " + result.getMensaje());
                } else if (handleErrorNegocio(resultMessage)) {
                    throw new BusinessException(serie, folio, resultMessage);
                } else {
                    throw new InvalidDataException("Ocurrieron errores al procesar la informaci\u00f3n | " + resultMessage);
                }
            case CORRECTO:
                int intOperacion = result.getOperacion();
                // Operacion.valueOf throws IllegalArgumentException for unknown operation codes;
                // procesaResponse does not catch that exception, so it propagates to its caller.
                Operacion operacion = Operacion.valueOf(intOperacion);
                switch (operacion) {
                    case CANCELACION:
                        serverErrorFound = handleServerError(resultMessage);
                        // For cancellations a 203–205 code in the message is checked before a
                        // server error, so a message carrying both is reported as a cancellation
                        // failure.
                        boolean cancelError = handleCancelacionError(resultMessage);
                        if (cancelError) {
                            throw new InvalidDataException("Ha ocurrido un error al cancelar el comprobante " + folioSerie + " | " + resultMessage);
                        } else if (serverErrorFound) {
                            throw new RemoteException(String.format(serverErrorMSG, Operacion.CANCELACION.name(), result.getMensaje()));
                        } else {
                            resultMessage = "El comprobante " + folioSerie + " ha sido Cancelado";
                        }
                        break;
                    case CREACION:
                        serverErrorFound = handleServerError(resultMessage);
                        if (serverErrorFound) {
                            throw new RemoteException(String.format(serverErrorMSG, Operacion.CREACION.name(), result.getMensaje()));
                        }
                        if (handleErrorNegocio(resultMessage)) {
                            throw new BusinessException(serie, folio, resultMessage);
                        }
                        resultMessage = "El comprobante ha sido creado con " + folioSerie;
                        break;
                    // An already existing document is reported as unchanged; this is not an error.
                    case YA_CREADO:
                        resultMessage = "El comprobante " + folioSerie + " ya exist\u00eda y no fue modificado";
                        break;
                    // ERROR_PARSEO lands here, so its original server message is kept and logged
                    // as a correct result.
                    default:
                        ;
                }
                // Both the raw status/message and the final display text go to the correct-result
                // log for every CORRECTO result that did not throw.
                logCorrectResult(source, String.format("ResultEstatus:%s ResultMensaje:%s", result.getEstatus(), result.getMensaje()));
                logCorrectResult(source, resultMessage);
        }
        return resultMessage;
    }

    @Override
    public synchronized void sendCompleted(Object obj) {
        if (!(obj instanceof CFDIStub.RespuestaCreacion)) {
            log.warn(new StringBuilder().append("Se esperaba ").append(CFDIStub.RespuestaCreacion.class).append(" pero se obtuvo ").append(obj.getClass()).toString());
            return;
        }
        CFDIStub.RespuestaCreacion response = (CFDIStub.RespuestaCreacion) obj;
        boolean sendPDF = false;
        boolean downloadsAllowed = false;
        DownloadsConfig downsConfig = getDownsConfig();
        SendEmailConfig sendConfig = getSendConfig();
        // A missing download or email configuration leaves the matching flag false, so that
        // feature is skipped.
        if (downsConfig != null) {
            downloadsAllowed = downsConfig.isDownloadsAllowed();
        }
        if (sendConfig != null) {
            sendPDF = sendConfig.isSendAllowed();
        }

        int respStatus = response.getEstatus();
        log.info(new ResultadoResponseWrapper(respStatus, response.getMensaje()));

        if (respStatus == Estatus.REQUEST_CORRECTO.val || respStatus == Estatus.REQUEST_CORRECTO_201.val) {
            CFDIStub.ResultadoCreacion respCreacion[] = response.getResultadosCreacion();
            int numResultados = 0;
            // The assignment inside the condition records the array length; a null or empty array
            // goes to the error branch below.
            if (respCreacion != null && (numResultados = respCreacion.length) > 0) {
                for (int i = 0; i < numResultados; i++) {
                    CFDIStub.ResultadoCreacion resultIndividual = respCreacion[i];
                    if (resultIndividual != null && resultIndividual.getEstatus() == Estatus.CORRECTO.val) {
                        if (downloadsAllowed) {
                            downloadCFD(resultIndividual, downsConfig);
                        }
                        if (sendPDF) {
                            sendCFD(resultIndividual, sendConfig);
                        }
                    }
                }
            } else {
                application.addToMainLog(String.format("[ERROR] No se recibieron resultados que procesar para descargar o enviar."));
                log.info(String.format("[ERROR] No se recibieron resultados que procesar para descargar o enviar."));
                log.debug(String.format("Estatus=%s Mensaje=%s", response.getEstatus(), response.getMensaje()));
            }

        }
    }

    /**
     * Queues XML and PDF download jobs for one successful result; the jobs run through the
     * controller, and this method only decides which jobs to submit.
     */
    private synchronized void downloadCFD(CFDIStub.ResultadoCreacion resultIndividual, DownloadsConfig downloadsConfig) {
        int operacion = resultIndividual.getOperacion();
        int estatus = resultIndividual.getEstatus();
        String serie = resultIndividual.getSerie();
        Long folio = resultIndividual.getFolio();
        File downloadsDir = downloadsConfig.getDownloadDir();
        boolean reDownload = downloadsConfig.isReDownloadFiles();
        // Without a download directory, or for a result that is not CORRECTO, nothing is queued.
        if (downloadsDir == null || estatus != Estatus.CORRECTO.val) {
            return;
        }
        // Already-created documents are downloaded again only when re-downloading is enabled.
        if (operacion == Operacion.YA_CREADO.val && !reDownload) {
            String msg = String.format("No se descarga PDF, el comprobante: %s%d, ya habia sido creado y no se puede modificar.", serie, folio);
            application.addToMainLog(msg);
            log.info(msg);
            return;
        }
        boolean downloadPDF = downloadsConfig.isDownloadPDFAllowed();
        boolean downloadXML = downloadsConfig.isDownloadXMLAllowed();
        boolean override = false;
        // Cancellations and already-created documents pass override=true to the downloader.
        if (operacion == Operacion.CANCELACION.val || operacion == Operacion.YA_CREADO.val) {
            override = true;

        }
        // The XML job is queued before the design lookup below, so an XML download can be
        // submitted even when no PDF design is found.
        if (downloadXML && operacion != Operacion.ERROR_PARSEO.val) {
            String msg = String.format("Agregando descarga de XML para el comprobante serie=\"%s\" folio=\"%d\" ", serie, folio);
            application.addToMainLog(msg);
            application.submitNewDownload(new ERPFileDownloader(application, getUserName(), getPassword(), folio, serie, downloadsDir, getEnvironment(), Modalidad.GENERAR, monitorID, override));
        }
        if (!downloadXML) {
            log.debug("Caracter\u00edstica de descarga de XML's  deshabilidata.");
        }

        // The design list is the serie's configured designs, or only the default design when none
        // are configured; an empty list means neither exists.
        List<Long> listDisenosPDF = getFilesToDownload(downloadsConfig, serie);
        if (listDisenosPDF.isEmpty()) {
            String msg = String.format("No se pudo descargar el comprobante '%s%s' no se encontr\u00f3 dise\u00f1o configurado ni dise\u00f1o predeterminado.", serie, folio);
            application.addToMainLog(msg);
            log.warn(msg);
            return;
        }

        if (downloadPDF && operacion != Operacion.ERROR_PARSEO.val) {
            for (int j = 0; j < listDisenosPDF.size(); j++) {
                Long descargaDiseno = listDisenosPDF.get(j);
                // -1 is the XML marker that getFilesToDownload2 can add; it is not a PDF design,
                // so it is skipped here.
                if (descargaDiseno == -1) {
                    continue;
                }
                String msg = String.format("Agregando descarga de PDF para el comprobante serie=%s folio=%d con dise\u00f1o: %d", serie, folio, descargaDiseno);
                log.info(msg);
                application.addToMainLog(msg);
                // One PDF job is queued per design id; for example designs [3, 7] queue two jobs
                // for the same folio and serie.
                application.submitNewDownload(new ERPFileDownloader(application, getUserName(), getPassword(), descargaDiseno, folio, serie, downloadsDir, getEnvironment(), Modalidad.GENERAR, monitorID, override));
            }
        }
        if (!downloadPDF) {
            log.debug("Caracter\u00edstica de descarga de PDF's se encuentra deshabilidata.");
        }
    }

    /**
     * Appends the default design to the list returned by the configuration only when no design is
     * configured for the serie and a default exists.
     */
    private synchronized List<Long> getFilesToDownload(DownloadsConfig downloadsConfig, String serie) {
        Long disenoDefault = downloadsConfig.getDisenoDefault();
        List<Long> configuredDesigns = downloadsConfig.getDesignsBySerie(serie);
        if (configuredDesigns.isEmpty() && disenoDefault != null) {
            configuredDesigns.add(disenoDefault);
        }
        return configuredDesigns;
    }

    /**
     * Works like getFilesToDownload but also looks up recorded downloads for this folio, serie and
     * monitor and removes designs whose file is already present in the download directory.
     */
    private synchronized List<Long> getFilesToDownload2(DownloadsConfig downloadsConfig, Long folio, String serie, String monitorID) {
        Long disenoDefault = downloadsConfig.getDisenoDefault();
        List<Long> configuredDesigns = downloadsConfig.getDesignsBySerie(serie);
        if (configuredDesigns.isEmpty() && disenoDefault != null) {
            configuredDesigns.add(disenoDefault);
        }
        Map downloadedFilesMap = CONFIG.selectDownloadedFileName(folio, serie, monitorID);

        // When nothing has been recorded, -1 is appended when XML downloads are enabled, so the
        // XML also appears in the list to fetch.
        if (downloadedFilesMap.isEmpty()) {
            if (downloadsConfig.isDownloadXMLAllowed()) {
                configuredDesigns.add(-1L);
            }
            return configuredDesigns;
        }
        File downloadsDir = downloadsConfig.getDownloadDir();
        Set<String> set = downloadedFilesMap.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String fileName = it.next();
            // The map values are cast to Long, so remove below uses remove(Object) and drops the
            // matching design id rather than removing by index.
            Long ridDiseno = (Long) downloadedFilesMap.get(fileName);
            if (new File(downloadsDir, fileName).isFile()) {
                configuredDesigns.remove(ridDiseno);
                continue;
            } else {
                new File(downloadsDir, fileName);
            }
        }
        return configuredDesigns;
    }

    /**
     * Queues one email job for a result, after filtering the recipient list and choosing a PDF
     * design by serie with the configured default PDF design as fallback.
     */
    public void sendCFD(CFDIStub.ResultadoCreacion resultIndividual, SendEmailConfig sendConfig) {
        int estatus = resultIndividual.getEstatus();
        String serie = Utils.cleanString(resultIndividual.getSerie());
        Long folio = resultIndividual.getFolio();
        String uuid = Utils.cleanString(resultIndividual.getUuid());
        String to = Utils.cleanString(resultIndividual.getEmail());

        Long disenoMail = sendConfig.getEmailDesign();
        Long pdfDefaultDesign = sendConfig.getDefaultPDFDesign();
        Boolean zip = sendConfig.isZipAttach();
        String subject = sendConfig.getSubject();
        String customMessage = sendConfig.getMessageBody();
        boolean reSend = sendConfig.isReSendEmail();

        Map<String, Long> mailSeries = sendConfig.getEmailSeries();
        // Already-created documents are emailed only when re-sending is enabled; when it is, a
        // notice is logged and processing continues.
        if (resultIndividual.getOperacion() == Operacion.YA_CREADO.val) {
            if (!reSend) {
                String msg = String.format("No se env\u00eda correo electr\u00f3nico, el comprobante: %s%d, ya habia sido creado y no se puede modificar.", serie, folio);
                application.addToMainLog(msg);
                log.info(msg);
                return;
            } else {
                String msg = String.format("Se re-enviar\u00e1 el comprobante por correo electr\u00f3nico: %s%d, ya habia sido creado y no se puede modificar.", serie, folio);
                application.addToMainLog(msg);
                log.info(msg);
            }
        }
        // Status -1 (INCORRECTO) is logged as an error and nothing is sent.
        if (estatus != -1) {
            // A valid recipient string and a configured email design are both required before the
            // addresses are filtered.
            if (Utils.isParameterValid(to) && disenoMail != null) {
                Long enviarConDiseno = null;
                log.debug("Procesando Correos");
                to = procesarCorreos(to);
                log.debug("Direcion(es) de correo(s): " + to);
                // When the serie-to-design map is empty, or no address survives filtering, this
                // block is skipped and no job is queued.
                if (!mailSeries.isEmpty() && to.length() > 0) {
                    enviarConDiseno = mailSeries.get(serie);
                    // For example, with series {"A"=5} and default PDF design 9, serie "A" uses
                    // design 5 and serie "B" uses 9; with no default, serie "B" sends nothing.
                    if (enviarConDiseno == null && pdfDefaultDesign != null) {
                        enviarConDiseno = pdfDefaultDesign;
                    }
                    if (enviarConDiseno != null) {
                        log.info("Agregando proceso de envio de email");
                        ERPMailSender sender = new ERPMailSender(application, getUserName(), getPassword(), folio, serie, zip, subject, customMessage, to, enviarConDiseno, disenoMail, uuid, getEnvironment());
                        application.submitNewEmailSender(sender);
                    } else {
                        log.debug(String.format("No se puede enviar email, no se cuenta con un dise\u00f1o de PDF v\u00e1lido o por default para el comprobante %s%d", serie, folio));
                    }
                }
            } else {
                String msg = String.format("No se env\u00eda el CFD %d%s no se encontraron direcciones de correo electr\u00f3nico v\u00e1lidas: %s.", folio, serie, to);
                log.warn(msg);
                application.addToMainLog("[ERROR] " + msg);
            }
        } else {
            log.debug(String.format("No se regres\u00f3 estatus correcto: %s  para el comprobante: %d%s para el correo: %s ", estatus, folio, serie, to));
            application.addToMainLog(String.format("[ERROR] No se env\u00eda el CFD %d%s  se regres\u00f3 estatus incorrecto.", folio, serie, to));
        }
    }

    /**
     * Accepts an address if the utility check passes or, failing that, if a strict InternetAddress
     * parse succeeds; a parse failure is logged and returns false.
     */
    public boolean isEmailAddressValid(String address) {
        if (Utils.isParameterValid(address)) {
            if (ERPClientUtils.isEmailValid(address)) {
                return true;
            } else {
                try {
                    InternetAddress internetAddress = new InternetAddress(address, true);
                    return true;
                } catch (AddressException e) {
                    log.error("Email no v\u00e1lido");
                    log.debug("Email no v\u00e1lido", e);
                    return false;
                }
            }
        }
        return false;
    }

    public String procesarCorreos(String to) {
        String result = "";
        String _to[] = to.split("[,;]");
        String t;
        for (int j = 0; j < _to.length; j++) {
            t = _to[j].trim();
            if (isEmailAddressValid(t)) {
                if (result.length() > 0) {
                    result += ",";
                }
                result += t;
            } else {
                log.error(String.format("La direcci\u00f3n \"%s\" no es un e-mail v\u00e1lido.", t));
                application.addToMainLog(String.format("[ERROR] La direcci\u00f3n \"%s\" no es un e-mail v\u00e1lido.", t));
            }
        }
        return result;
    }

    /**
     * True only when a status code can be extracted from the message and it lies in 500–599; a
     * null or empty message, or one with no code, gives false.
     */
    private boolean handleServerError(String mensaje) {
        if (mensaje != null && mensaje.length() != 0) {
            Integer givenStatus = ERPClientUtils.extractStatus(mensaje);

            if (givenStatus == null) {
                return false;
            } else {
                return Estatus.isServerError(givenStatus);
            }
        } else {
            return false;
        }
    }

    /**
     * Same extraction as handleServerError, but true only for the business error code 621.
     */
    private boolean handleErrorNegocio(String mensaje) {
        if (mensaje != null && mensaje.length() != 0) {
            Integer givenStatus = ERPClientUtils.extractStatus(mensaje);

            if (givenStatus == null) {
                return false;
            } else {
                return Estatus.isErrorNegocio(givenStatus);
            }
        } else {
            return false;
        }
    }

    /**
     * Same extraction, but true only for the cancellation error codes 203, 204 and 205.
     */
    private boolean handleCancelacionError(String mensaje) {
        boolean cancelError = false;
        if (mensaje != null && mensaje.length() != 0) {
            Integer givenStatus = ERPClientUtils.extractStatus(mensaje);

            if (givenStatus == null) {
                return false;
            } else {
                cancelError = Estatus.isCancelacionError(givenStatus);
                return cancelError;
            }
        } else {
            return false;
        }
    }

    @Override
    public void sendLogMessage(String msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Status codes used at two levels: 200/201 for the whole request, and 1/-1 for each document
     * result; the other values are codes carried in messages or results.
     */
    public enum Estatus {

        CORRECTO(1), INCORRECTO(-1), REQUEST_CORRECTO(200), REQUEST_CORRECTO_201(201), CANCELACION_ERROR_203(203), CANCELACION_ERROR_204(204), CANCELACION_ERROR_205(205), ERROR_NEGOCIO_621(621), NO_ACTION_ESTATUS(0);
        final int val;

        private Estatus(int val) {
            this.val = val;
        }

        public static boolean isCancelacionError(int status) {
            return status == CANCELACION_ERROR_203.val || status == CANCELACION_ERROR_204.val || status == CANCELACION_ERROR_205.val;
        }

        public static boolean isServerError(int status) {
            // Any code from 500 to 599 counts as a server error even though Estatus lists none of
            // them; e.g. 503 is true and 600 is false.
            return status >= 500 && status < 600;
        }

        public static boolean isErrorNegocio(int status) {
            return status == ERROR_NEGOCIO_621.val;
        }

        /**
         * Int overload that sits alongside the enum's built-in valueOf(String); unknown codes such
         * as 404 fall back to NO_ACTION_ESTATUS instead of throwing.
         */
        public static Estatus valueOf(int in) {
            if (in == CORRECTO.val) {
                return CORRECTO;
            }
            if (in == INCORRECTO.val) {
                return INCORRECTO;
            }
            if (in == REQUEST_CORRECTO.val) {
                return REQUEST_CORRECTO;
            }
            if (in == REQUEST_CORRECTO_201.val) {
                return REQUEST_CORRECTO_201;
            }
            if (in == CANCELACION_ERROR_203.val) {
                return CANCELACION_ERROR_203;
            }
            if (in == CANCELACION_ERROR_204.val) {
                return CANCELACION_ERROR_204;
            }
            if (in == CANCELACION_ERROR_205.val) {
                return CANCELACION_ERROR_205;
            }
            if (in == ERROR_NEGOCIO_621.val) {
                return ERROR_NEGOCIO_621;
            }
            return NO_ACTION_ESTATUS;
        }
    }

    /**
     * Operation codes found in per-document results; CANCELACION is 0 and ERROR_PARSEO is -1.
     */
    private enum Operacion {

        CREACION(1), YA_CREADO(2), CANCELACION(0), ERROR_PARSEO(-1);
        final int val;

        private Operacion(int val) {
            this.val = val;
        }

        /**
         * Unlike Estatus.valueOf, an unknown code throws IllegalArgumentException, which
         * procesaResult lets propagate.
         */
        public static Operacion valueOf(int in) {
            if (in == CREACION.val) {
                return CREACION;
            }
            if (in == YA_CREADO.val) {
                return YA_CREADO;
            }
            if (in == CANCELACION.val) {
                return CANCELACION;
            }
            if (in == ERROR_PARSEO.val) {
                return ERROR_PARSEO;
            }
            throw new IllegalArgumentException("No existe una operacion con c\u00f3digo: " + in);
        }

    }

    /**
     * Writes one line per message to the correct-result logger in the form
     * LOG_CORRECT-source-message.
     */
    public void logCorrectResult(String source, String message) {
        correctLog.info("LOG_CORRECT-" + source + "-" + message);
    }

}
