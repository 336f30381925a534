package s.f.erp.remote.client.invoice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.Ambiente;
import s.f.erp.remote.client.config.DirectoryWatcherConfig;
import s.f.erp.remote.client.config.DownloadsConfig;
import s.f.erp.remote.client.config.EmailNotificaConfig;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.config.SendEmailConfig;
import s.f.erp.remote.client.config.WatcherConfig;
import s.f.erp.remote.client.logging.ERPNotificationsController;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.erp.utils.fs.watcher.BaseListener;
import s.f.util.InvalidDataException;
import s.f.util.Utils;
import s.f.util.xml.XMLUtils;

/**
 * Base thread for one send of a file, byte array or package to the server. It waits the configured
 * delay, sends through a subclass's send(), retries on RemoteException with growing waits, and
 * records the result.
 */
public abstract class AbstractERPSender extends Thread {

    private int retries = 0;
    private int maxRetries = 5;
    /**
     * Utilizado para determinar el tiempo de espera o delay entre reintentos.
     */
    private int incrValue = 5;
    private Integer delay = 0;
    private MonitorConfig config;
    protected BaseListener listener;
    private String userName;
    private String password;
    private Ambiente environment;
    private WatcherConfig watcher;
    private DownloadsConfig downsConfig;
    private SendEmailConfig sendConfig;
    /**
     * Id único para generar nombre de documentos.
     */
    protected String hashCodeID;
    /**
     * Id del monitor
     */
    protected String monitorID = "";
    /**
     * Nombre o dirección donde proviene la información a procesar (JMS queue / nombre de archivo)
     */
    protected String source;
    private Object data;
    private Map paquete;
    private static ERPNotificationsController notificationsController = null;
    private static Logger log = Logger.getLogger(AbstractERPSender.class);
    /**
     * Compartido para que se compartan las configuraciones del cliente AXIS
     */
    private static ConfigurationContext configurationContext;
    /**
     * Maximum size in bytes for File data, set in the constructor. Byte array data is not checked
     * against it.
     */
    private Long maxFileSizeBytes = null;

    static {
        try {
            // One ConfigurationContext is shared by every sender. Its cached HttpClient pools
            // connections, allowing up to 10 per host. If creation fails, the error is only logged
            // at debug level and configurationContext stays null.
            configurationContext
                    = ConfigurationContextFactory.createDefaultConfigurationContext();

            MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
            HttpConnectionManagerParams params = new HttpConnectionManagerParams();
            params.setDefaultMaxConnectionsPerHost(10);
            // The connect and socket timeouts both use CONFIG.axisConnectionTimeout.
            params.setConnectionTimeout(CONFIG.axisConnectionTimeout);
            params.setSoTimeout(CONFIG.axisConnectionTimeout);
            Logger.getRootLogger().info("params.getSoTimeout = " + params.getSoTimeout());
            connectionManager.setParams(params);
            HttpClient httpClient = new HttpClient(connectionManager);
            configurationContext.setProperty("AutoReleaseConnection", true);
            configurationContext.setProperty("CACHED_HTTP_CLIENT", httpClient);

        } catch (Exception e) {
            log.debug("Error al crear configurationContext", e);
        }
    }
    private boolean terminate = false;

    public AbstractERPSender(MonitorConfig config, BaseListener listener, String monitorID, Map paquete,
            String dataSource, Object data) {
        // The thread name is the monitor id followed by "-ERPSender-", e.g. "M1-ERPSender-".
        super(monitorID + "-ERPSender-");
        this.monitorID = monitorID;
        this.config = config;
        // The delay is in seconds, because run() multiplies it by 1000.
        this.delay = config.getWatcherConfig().getDelayToSend();
        this.listener = listener;
        this.source = dataSource;
        this.watcher = config.getWatcherConfig();
        this.userName = config.getLoginConfig().getUserName();
        this.password = config.getLoginConfig().getPass();
        this.environment = config.getCurrentEnvironment();
        this.downsConfig = config.getDownloadsConfig();
        this.sendConfig = config.getSendEmailConfig();
        this.data = data;
        this.paquete = paquete;
        // Megabytes times kilobyte squared.
        this.maxFileSizeBytes = CONFIG.maxFileSizeMb * CONFIG.kilobyte * CONFIG.kilobyte;
    }

    @Override
    public void run() {

        if (delay > 0) {
            try {
                // If the wait is interrupted, the error is logged and the send still goes ahead.
                Thread.sleep(delay * 1000);
            } catch (InterruptedException e) {
                log.error("El envío de la información fue interrumpido " + e.getMessage());
            }
        }
        try {
            trySend();
        } catch (InvalidDataException ex) {
            listener.logSendError(ex);
            ClientApp app = ERPClientApp.getApplication().clientController;
            app.addToMainTable(monitorID, source, "ERROR", "Error en el proceso de envío", new Date());
            app.addToMainLog("Error en el proceso de envío | " + ex.getSource());
        }
    }

    private void trySend() throws InvalidDataException {
        boolean doRetry = false;
        RemoteException exception = null;
        do {

            try {

                //Inicia procesamiento del archivo
                ERPClientApp.getApplication().clientController
                        .addToMainTable(monitorID, source, "Enviando", "Estableciendo conexión con el servidor", new Date());
                //Obtener bytes del archivo
                byte[] dataToSend = getBytes(data);

                //Calcular hashcode 
                hashCodeID = ERPClientUtils.getSha1Sum(dataToSend);

                //si data es un archivo? guadar info en bd solo en caso de carga desde directorio.
                if (data instanceof File) {
                    //Obtener el File data
                    File f = (File) data;
                    // For files, the hash is stored before sending, so it is recorded even if the
                    // send later fails.
                    CONFIG.addFileContentHash(monitorID, f.getAbsolutePath(), hashCodeID);
                }

                //Enviar por Axis
                Object response = send(configurationContext, dataToSend);

                //Procesar Response
                int status = procesaResponse(response);
                //Actualizar log con response data y estatus SEND
                logDataOfSentFile(status);

                log.debug("Procesando descargas y envios");
                //Procesemaniento de descargas y envio de archivos por correo
                sendCompleted(response);
                log.debug("Procesamiento de resultados para descarga o envio de archivos terminado.");

                doRetry = false;
            } catch (RemoteException e) {
                doRetry = true;
                retries++;
                exception = e;
                /** Ocurrio un error al intentar conexión con el servidor*/
                long time = getWaitTime();
                String strTime = getStrTime(time);

                log.info("RemoteException", e);
                String errorMsg = "Se reintentará enviar la información en " + strTime + ", Ocurrió un error al establecer conexión con el servidor";
                log.info(errorMsg);
                ClientApp clientController = ERPClientApp.getApplication().clientController;
                clientController.addToMainTable(monitorID, source, "Aviso", "Se reintentará enviar la información, Error de conexión", new Date());
                ERPClientApp.getApplication().addToMainLog(errorMsg);
                try {
                    Thread.sleep(time);
                } catch (InterruptedException ex) {
                    log.error("Se interrumpio el thread al esperar por " + time, ex);
                }
            } catch (IOException e) {
                doRetry = false;
                log.error("Error en el proceso de envío", e);
                ERPClientApp.getApplication().clientController
                        .addToMainTable(monitorID, source, "ERROR", "Error al enviar archivo " + e.getMessage(), new Date());
                ERPClientApp.getApplication().clientController
                        .addToMainLog("Error en el proceso de envío | " + e.getMessage());

            } catch (InvalidDataException e) {
                doRetry = false;
                ERPClientApp.getApplication().clientController
                        .addToMainTable(monitorID, source, "ERROR", "Error al enviar archivo " + e.getMessage(), new Date());
                ERPClientApp.getApplication().clientController
                        .addToMainLog("Error en el proceso de envío | " + e.getMessage());

                log.error("Error en proceso de envío ", e);
            }

        } while (doRetry && retries < maxRetries);

        //si se agotaron los reintentos, reiniciar el contador y reportar el error
        if (doRetry) {
            // The counter is reset so that a later trySend on this sender starts from zero again.
            retries = 0;
            throw new InvalidDataException("Se ha alcanzado el máximo número de reintentos " + " (" + maxRetries + ") | " + (exception != null ? exception.getMessage() : ""));
        }
    }

    /**
     * Actualiza los datos del envío del archivo después del envío, ya sea que se haya enviado porque se recibió un
     * <code>Map paquete</code>, un <code>File data</code> o byte <code>[] data</code>
     *
     * @param responseStatus Estatus devuelto por el servidor depués de procesar la información
     */
    private void logDataOfSentFile(int responseStatus) {
        Date date = new Date();
        Timestamp timestamp = new Timestamp(date.getTime());

        // A package takes precedence over data. Its keys are SHA-1 strings, and each one is marked
        // SENT with the same timestamp and status.
        if (paquete != null) {
            //Esto es un paquete Iterar por los cfdis enviados
            Set keys = paquete.keySet();
            Iterator it = keys.iterator();

            while (it.hasNext()) {
                String sha1 = (String) it.next();
                CONFIG.updateDBWatcherInfo(monitorID, sha1, timestamp.toString(), CONFIG.Status.SENT, responseStatus);
            }

        } else if (data instanceof File) {
            // Files use their own update keyed by hashCodeID. Byte array data falls through to the
            // generic watcher update.
            CONFIG.updateCurrentFilesResponseStatus(monitorID, hashCodeID, responseStatus, CONFIG.Status.SENT);
        } else {
            CONFIG.updateDBWatcherInfo(monitorID, source, timestamp.toString(), CONFIG.Status.SENT, responseStatus);
        }
    }

    /**
     * Wraps the bytes for attachment in the SOAP request. Null input gives null.
     */
    public DataHandler toDataHandler(byte[] fileContent) {
        if (fileContent == null) {
            return null;
        }
        DataSource ds = new ByteArrayDataSource(fileContent);

        DataHandler dh = new DataHandler(ds);
        return dh;
    }

    /**
     * Metodod para calcular el tiempo a esperar antes de un nuevo reintento.
     *
     * @return
     */
    private long getWaitTime() {
        //Se espera el fibonacci evaluado para el número de reintento * 1 seg * 1000 miliseg
        long wait = fib(incrValue++) * 1000;
        return wait;
    }

    /**
     * Fibonacci recurisión utilizado para calcular el tiempo de espera (en segundos) entre reintentos de envíos
     *
     * @param n
     * @return
     */
    private static int fib(int n) {
        // fib(0)=0 and fib(1)=1. The recursion is exponential, which is acceptable only for the
        // small n used here.
        if (n < 2) {
            return n;
        }
        return fib(n - 1) + fib(n - 2);
    }

    /**
     * Mensaje para mostrar por terminal/stdout Devuelve un mensaje sobre la notación del reloj para indicar cuanto
     * tiempo ha pasado desde que ocurrio un error hasta el siguiente reintento de envío.
     *
     * @param time
     * @return
     */
    private static String getStrTime(long time) {
        // Milliseconds to whole seconds. Example: 89000 gives "1mins 29secs", and 34000 gives
        // "0mins 34secs".
        time = time / 1000;

        Long div = time / 60;
        Long secs = 0L;
        if (div > 0) {
            secs = time % 60;
        } else {
            secs = time;
        }

        return div + "mins " + secs + "secs";
    }

    /**
     * Metodo que debe ser implementado en las subclases para definir/realizar el envío hacia el servidor.
     *
     * @param configurationContext ConfigurationContext utilizado por las clases de la librería axis-client para
     * compartir configuración del endpoint y otras propiedades de envío.
     * @param data bytes[] de la información a enviar.
     * @return AxisBinding Response devuelto por el servidor.
     * @throws InvalidDataException
     * @throws RemoteException
     */
    public abstract Object send(ConfigurationContext configurationContext, byte[] data)
            throws InvalidDataException, RemoteException;

    /**
     * Metodo a implementar por sublcase, se utiliza para enviar un mensaje a los logs del cliente.
     *
     * @param msg Mensaje a enviar.
     */
    public abstract void sendLogMessage(String msg);

    /**
     * Called after a successful send and status update, with the same response object that
     * procesaResponse received.
     */
    public abstract void sendCompleted(Object result);

    /**
     * Metodo para procesar AxisBinding response
     *
     * @param obj
     * @return
     */
    public abstract Integer procesaResponse(Object obj)
            throws RemoteException;

    // <editor-fold defaultstate="collapsed" desc="Getters">
    public Ambiente getEnvironment() {
        return environment;
    }

    public DownloadsConfig getDownsConfig() {
        return downsConfig;
    }

    public Integer getDelay() {
        return delay;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    public WatcherConfig getWatcher() {
        return watcher;
    }

    public SendEmailConfig getSendConfig() {
        return sendConfig;
    }

    //</editor-fold
    /**
     * Regresa un arreglo de bytes con el contenido del objeto data. El objeto data puedo ser un archivo o un arreglo de
     * bytes.
     *
     * @param data
     * @return
     * @throws IOException
     */
    private byte[] getBytes(Object data) throws IOException {
        byte[] result = null;
        if (data instanceof byte[]) {
            result = (byte[]) data;
        } else if (data instanceof File) {
            File file = (File) data;
            byte[] fileData = FileUtils.readFileToByteArray(file);

            // The check is made only after the whole file has been read.
            if (fileData.length > maxFileSizeBytes.intValue()) {
                throw new IOException(String.format("[ERROR] Archivo demasiado grande: %s [%d bytes] max: %s bytes",
                        file.getName(), fileData.length, maxFileSizeBytes));
            }
            result = fileData;
        }

        // Any data that is neither a byte array nor a File ends up here, as does null.
        if (result == null) {
            throw new IOException("No se pudo obtener la información a enviar.");
        }
        return result;
    }

    protected static ConfigurationContext getConfigurationContext() {
        return configurationContext;
    }

    /**
     * Notifica por correo un error ocurrido en la generación del comprobante fiscal.
     *
     * @param folio
     * @param serie
     * @param mensaje mensaj que indica porque ocurrió el error.
     * @param source nombre del archivo, número de referencia, descripción, etc.
     */
    protected void notificaErrorNegocio(Long folio, String serie, String mensaje, String source) {

        // Nothing is sent unless the watcher has notifyError enabled.
        if (!watcher.isNotifyError()) {
            return;
        }

        String cleanSerie = Utils.cleanString(serie);
        String strFolio = (folio == null ? "" : Long.toString(folio));
        // The folio and the cleaned serie are joined with no separator. Folio 15 and serie "A"
        // give "...fiscal 15A".
        String subject = "Ha ocurrido un errror al generar un comprobante fiscal " + strFolio + cleanSerie;

        //Determinar el destinatario del correo para notificación de error (Addenda notifica, correo por serie o correo default)
        String[] correosEmail = null;
        String notaMsg = "";
        mensaje = source + " - " + mensaje;

        // The controller is static and created once, from the first EmailNotifica config found.
        // Without that config no email is sent, and creation is attempted again on the next call.
        if (notificationsController == null) {
            EmailNotificaConfig notificaConfig = ERPClientApp.getApplication().getConfig().getEmailNotifica();
            if (notificaConfig != null) {
                boolean secure = notificaConfig.isSecure();
                Properties props = notificaConfig.getProps();
                notificationsController = new ERPNotificationsController(secure, props);
            }
        }

        //Primero se intenta obtener la dirección de la Addenda notifica
        if (notificationsController != null) {
            // Only directory watchers have a source file to read the addenda from. source is
            // resolved inside the watcher directory.
            if (watcher instanceof DirectoryWatcherConfig) {
                DirectoryWatcherConfig watchConf = (DirectoryWatcherConfig) watcher;
                File sourceFile = new File(watchConf.getWatcherDir(), source);
                correosEmail = getDestinatariosAddendaNotifica(sourceFile);
            }

            //Si no se aplico el correo por la Addenda notifica, entonces tomar notifica configurado por cada serie
            if (correosEmail == null) {
                correosEmail = watcher.getNotificaCorreo(cleanSerie.toUpperCase());
                notaMsg = "\n\n\n Nota: Se usó correo configurado por serie pues no se encontró Addenda de notificación.";
            }

            //Si no se encontro la serie, entonces tomar el correo default.
            if (correosEmail == null) {
                correosEmail = watcher.getNotificaCorreoDefault();
                notaMsg = "\n\n\n Nota: Se usó correo default pues no se encontró Addenda de notificación ni correo por serie.";
            }

            // The note about which fallback was used is appended only when some recipients were
            // found.
            if (correosEmail != null) {
                log.debug("NotificandoErrorNegocio");
                mensaje = mensaje + notaMsg;
                ERPClientApp.getApplication().clientController.addToMainLog("Se enviará correo de notificación a " + ERPClientUtils.toCleanString(correosEmail));
            }

            notificationsController.sendNotificacionEmail(correosEmail, subject, mensaje);
        }
    }

    /**
     * Lee <code>file</code> en formato XML, extrae los elementos <i>emailNotifica</i> de la Addenda Notifica.
     *
     * @param file CFDi File
     * @return array de Strings con los posibles destinatarios leídos.
     */
    private String[] getDestinatariosAddendaNotifica(File file) {
        String[] destinatarios = null;
        try {
            Document doc = XMLUtils.loadXML(new FileInputStream(file));

            Element root = doc.getRootElement();
            // A missing Addenda or Notifica element raises NullPointerException, which is caught
            // below and yields null so the caller falls back to per-serie or default recipients.
            Element addenda = root.getChild("Addenda", root.getNamespace());
            Namespace ns = Namespace.getNamespace("http://solucionfactible.com/sferpclient/notifica");
            Element addendaNotifica = addenda.getChild("Notifica", ns);

            //Recibir la lista de direccinoes de correo
            List emailDirs = addendaNotifica.getChildren("emailNotifica", ns);
            // An empty list also returns null rather than an empty array, so the fallbacks still
            // apply.
            if (emailDirs.isEmpty()) {
                return destinatarios;
            }

            //Crear el array de correos que se le mandara al metodo notifica
            destinatarios = new String[emailDirs.size()];
            for (int i = 0; i < emailDirs.size(); i++) {
                Element dirNotifica = (Element) emailDirs.get(i);
                String email = dirNotifica.getText();

                destinatarios[i] = email;
            }
        } catch (InvalidDataException e) {
            String msg = "No se pudo cargar el archivo " + file + " para leer la Addenda Notifica para obtener las direcciones de correo.";
            log.error(msg);
        } catch (FileNotFoundException e) {
            String msg = "No se encontro el archivo " + file.getAbsolutePath() + " cuando se intentaba leer en busca de Addenda Notifica para obtener las direcciones de correo.";
            log.error(msg);
        } catch (NullPointerException e) {
            log.debug("No se encontró Addenda: Notifica " + file + " para obtener las direcciones de correo.");
        }

        return destinatarios;
    }
}
