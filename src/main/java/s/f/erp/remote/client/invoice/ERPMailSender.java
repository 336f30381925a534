/*
 * Sends an already issued invoice by e-mail through the CFDI web service, and is meant to run as a
 * Callable task. The constructor only stores the request data; call() delegates to send(), which
 * builds one Envio entry and an Enviar request and invokes the stub. All instances share a single
 * static Axis2 ConfigurationContext that carries a pooled HttpClient. call() turns every failure
 * into a logged false result rather than an exception.
 */
package s.f.erp.remote.client.invoice;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.concurrent.Callable;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.Ambiente;
import s.f.erp.ws.cfdi.CFDIStub;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Envía un comprobante por correo electrónico
 * a través del WS de CFDI
 *
 */
public class ERPMailSender implements Callable<Object>{

    /**
     * These fields are set once by the constructor and read by send(), which takes some values as
     * parameters and others straight from the fields.
     */
    ClientApp application = null;
    String userName = null;
    String password = null;
    Long folio = null;
    String serie = null;
    Boolean zip = null;
    String subject = null;
    String customMessage = null;
    String to = null;
    Long disenoPDF=null;
    Long disegnoMail= null;
    String uuid= null;
    Ambiente environment= null;


    /**
     * taskId is assigned at the start of send() and used as the log prefix, including in call()'s
     * error messages.
     */
    String taskId= null;
    private static Logger logger = Logger.getLogger(ERPMailSender.class);
     /**
      * This context is shared by every instance and every thread, so its HttpClient and connection
      * pool are reused across sends.
      */
     private static ConfigurationContext configurationContext;

    static {
    //Set up the ConfigurationContext
    try{
    // Runs once when the class loads; if it fails, configurationContext stays null and the error
    // is logged only at debug level.
    configurationContext = ConfigurationContextFactory.createDefaultConfigurationContext();
        // The multi-threaded manager lets concurrent tasks share the client, and allows up to 10
        // connections to the same host.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();    HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        params.setDefaultMaxConnectionsPerHost(10);
        connectionManager.setParams(params);
        HttpClient httpClient = new HttpClient(connectionManager);
        // Caching the HttpClient in the context makes Axis2 stubs built with this context reuse
        // the pool instead of opening new clients.
        configurationContext.setProperty("AutoReleaseConnection", true);
        //Set the HttpClient available in ConfigurationContext.
        configurationContext.setProperty("CACHED_HTTP_CLIENT", httpClient);
    }catch(Exception e){
        logger.debug("Error al crear configurationContext",e);
    }
    }


    /**
     *
     * @param app <code>ClientApp</code> instancia de la aplicación
     * @param userName <code>String</code> nombre del usuario
     * @param password <code>String</code> contraseña del usuario
     * @param folio <code>Long</code> folio del comprobante a enviar
     * @param serie <code>String</code> serie del comprobante
     * @param zip enviar el contenido en zip
     * @param subject <code>String</code> asunto del mensaje
     * @param customMessage <code>String</code> mensaje personalizado
     * @param to <code>String</code> destinatarios separados por coma o punto y coma
     * @param disenoPDF <code>Long</code> diseño del PDF
     * @param disegnoMail <code>Long</code> diseño para generar el mensaje de e-mail
     * @param UUID <code>String</code> identificador único universal
     * @param environment <code>Ambiente</code> ambiente de pruebas o producción
     */
    public ERPMailSender(ClientApp app, String userName, String password, Long folio, String serie, Boolean zip, String subject,
            String customMessage, String to, Long disenoPDF, Long disegnoMail, String UUID, Ambiente environment){
       
        this.application = app;
        this.folio = folio;
        this.disenoPDF = disenoPDF;
        this.serie = serie;
        this.userName = userName;
        this.password = password;
        this.to = to;
        this.zip= zip;
        this.customMessage= customMessage;
        this.subject= subject;
        this.disegnoMail=disegnoMail;
        this.uuid=UUID;
        this.environment=environment;
    }

    /**
     * Returns a Boolean. InvalidDataException and any other exception are logged and swallowed, so
     * a caller's Future yields false instead of failing.
     */
    @Override
    public Object call() throws Exception {
        boolean sent = false;
        try {
            // The success messages go to both the logger and the application's main log, and only
            // when send() returned true.
            sent = send(userName, password, disenoPDF, folio, serie, to, uuid);
            if( sent ){
                logger.info(String.format("EL CFD %d%s ha sido enviado por correo con éxito usando el diseño %d a %s ", folio, serie, disenoPDF, to));
                application.addToMainLog(String.format("EL CFD %d%s ha sido enviado por correo con éxito usando el diseño %d a %s ", folio, serie, disenoPDF, to));
            }
        } catch (InvalidDataException ide) {
            logger.error(String.format( "%s | Error al enviar por correo el CFD %d%s con el diseño %d a %s, %s", taskId, folio, serie,disenoPDF, to, ide.getSource() ));
            logger.debug(String.format("%s | Error al enviar por correo el CFD %d%s", taskId, folio, serie),ide);
        } catch (Exception ex) {// para otros errores no previstos
            logger.error(String.format( "%s | Error al enviar por correo el CFD %d%s con el diseño %d a %s. [%s] %s", taskId, folio, serie, disenoPDF, to, ex.getClass().getName(), ex.getMessage()));
            logger.debug(String.format("%s | Error al enviar por correo el CFD %d%s", taskId, folio, serie),ex);            
        }

        return sent;
    }

    /**
     * Returns false only when the service answers status 500 with a message, and true when the
     * call otherwise completes. Axis and remote failures become InvalidDataException.
     */
    private boolean send(String username, String clave, Long diseno, Long folio, String serie, String to, String uuid)throws InvalidDataException {
        CFDIStub stub = null;
        try {
            // For folio 15 and serie "A", this gives "SendingEmail-15" followed by the cleaned
            // serie; a null folio prints as "null".
            taskId = String.format("SendingEmail-%s%s", folio, Utils.cleanString(serie) );
            URL webServiceURL = new URL("https", ERPClientApp.getApplication().getUsingHost(), "/ws/services/CFDI" );
            // In the TESTING environment the fixed testing endpoint replaces the https URL built
            // from the host the application is using.
            if(Ambiente.TESTING == environment ){
                logger.info( taskId+" | Conectandose al servidor de pruebas para generar" );
                webServiceURL = new URL("http://testing.example/ws/services/CFDI");
            }
            stub = new CFDIStub(configurationContext,webServiceURL.toString());
            CFDIStub.Envio [] env = new CFDIStub.Envio[1];
            // Folio and serie take priority: when both are present the UUID is explicitly cleared,
            // and the UUID path is used only when a non-empty uuid exists.
            if( serie!=null && folio!=null ){
                System.out.println("Usando folio y serie");
                CFDIStub.Envio e = new CFDIStub.Envio();
                e.setDestinatarios( to.split( "[,;]" ));
                e.setDisenoPDF(this.disenoPDF);
                e.setFolio(folio);
                e.setSerie(serie);
                e.setUuid(null);
                env[0] = e;
            }else if( uuid!=null && uuid.length() > 0 ){
                System.out.println("usando UUID");
                CFDIStub.Envio e = new CFDIStub.Envio();
                e.setDestinatarios( to.split( "[,;]" ));
                e.setDisenoPDF(this.disenoPDF);
                e.setSerie(null);
                e.setUuid(uuid);
                env[0] = e;
            }else{
                // With no serie/folio pair and no usable UUID, no request is sent; call() logs
                // this through its InvalidDataException handler.
                throw new InvalidDataException("Error al enviar por correo el CFD, no se cuenta con (Serie ni Folio) Ni UUID validos.");
            }
            //sets the options used for the service call
            CFDIStub.Enviar enviar = new CFDIStub.Enviar();
            enviar.setEnvios(env);
            enviar.setDisenoMail(this.disegnoMail);
            enviar.setAsunto(this.subject);
            enviar.setMensajePersonalizado(this.customMessage);
            enviar.setZip(this.zip);
            enviar.setUsuario(username);
            enviar.setPassword(clave);           
            CFDIStub.RespuestaEnvio response = stub.enviar(enviar).get_return();
            // Both conditions are required; a 500 status without a message, or any other status,
            // falls through to the final return true.
            if( response.getMensaje() != null && response.getEstatus() == 500 ) {
                logger.error( String.format( "%s | Error al generar el mensaje de e-mail para el envío del comprobante %d%s a %s. %s", taskId, folio, serie, to, response.getMensaje()));
                application.addToMainLog( String.format( "\"%s | Error al generar el mensaje de e-mail para el envío del comprobante %d%s a %s. %s", taskId, folio, serie, to, response.getMensaje()));
                return false;
            }
        } catch (AxisFault af) {
            System.err.println("");
            System.err.println(taskId + " | SOAP request generated a fault: " + af.getMessage() );
            System.err.println("");
            logger.error( taskId + " | AxisFault", af );
            throw new InvalidDataException( String.format("Error al enviar por correo el CFD %d%s con el diseño %d %s", folio, serie, diseno, af.getMessage()) );
        } catch (RemoteException e) {
           logger.error(taskId+" | RemoteException", e);
           throw new InvalidDataException("Error al invocar el mètodo para el evío del CFD.");
        } catch (MalformedURLException e) {
            logger.debug(taskId+" | Error en la URL del WS",e);
        } finally{
            // Releasing the transport returns the connection to the shared pool whether the send
            // succeeded or failed.
            if(stub != null){
                try {
                    stub._getServiceClient().cleanupTransport();
                } catch (AxisFault ex) {
                    logger.debug(taskId+" | Axisfault al ejecutar cleanup de conexión", ex);
                }
            }
        }
        return true;
    }
    
}
