/*
 * Client for the stamping ("timbrado") web service, used through the AbstractERPSender contract.
 * send() posts the raw CFDI bytes with the inherited credentials and returns the certification
 * response. procesaResponse() records per-result states in the application table and log, then
 * tells the watcher whether to remove the source. sendCompleted() writes the stamped XML and QR
 * image of each accepted result into the configured download directory. Estatus_Timbrado holds the
 * numeric status codes these methods compare against.
 */
package s.f.erp.remote.client.invoice;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Date;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.Ambiente;
import s.f.erp.remote.client.config.DownloadsConfig;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.logging.ResultadoResponseWrapper;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.erp.remote.client.utils.ERPFileUtils;
import s.f.erp.utils.fs.watcher.BaseListener;
import s.f.erp.ws.timbrado.TimbradoStub;
import s.f.erp.ws.timbrado.TimbradoStub.CFDICertificacion;
import s.f.erp.ws.timbrado.TimbradoStub.CFDIResultadoCertificacion;
import s.f.erp.ws.timbrado.TimbradoStub.Timbrar;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Implementaci&oacute;n del cliente de Timbrado
 *
 */
public class ERPTimbradoSender extends AbstractERPSender {

    private String monitorID = null;
    private Object dataToSend = null;    
    private ClientApp application = null;
    private String dataSource = null;
    private Logger log = Logger.getLogger(getClass());    

    public ERPTimbradoSender(BaseListener listener,Object data,String monitorID,String dataSource, MonitorConfig config){        
        super(config, listener, monitorID, null, dataSource, data);        
        this.monitorID = monitorID;
        this.dataToSend = data;
        this.dataSource = dataSource;
        // The application reference comes from the global client app, not from the constructor
        // arguments.
        this.application = ERPClientApp.getApplication().clientController;       
    }
        
    /**
     * The endpoint defaults to the fixed testing URL and switches to https on the host in use only
     * in PRODUCCION; if building the URL fails, the default is returned.
     */
    private String getEndpoint(){
        String url = "http://testing.example/ws/services/Timbrado";

        try {
            String hostInUse = ERPClientApp.getApplication().getUsingHost();
            if(getEnvironment() == Ambiente.PRODUCCION ){
                url = new URL("https", hostInUse, "/ws/services/Timbrado").toString();
            }
        } catch (MalformedURLException ex) {           
            log.debug("MalformedURLException ", ex);
        } 
        return url.toString();
    }
    
    @Override
    public CFDICertificacion send(ConfigurationContext configurationContext, byte[] data)
            throws InvalidDataException, RemoteException{
        Timbrar timObj;
        CFDICertificacion response = null;
        String url = getEndpoint();
        log.debug(url);
        TimbradoStub stub = new TimbradoStub(configurationContext,url);
        // Chunked transfer is turned off, and the timeout comes from CONFIG.axisConnectionTimeout,
        // both before the call is made.
        stub._getServiceClient().getOptions().setProperty("__CHUNKED__", "false");
        stub._getServiceClient().getOptions().setTimeOutInMilliSeconds(CONFIG.axisConnectionTimeout.intValue());
        try{
            timObj = getTimbradoObj(data);            
            log.debug("Enviando...");
            response = stub.timbrar(timObj).get_return();          
        }catch (RemoteException e) {            
            Throwable t = e.getCause();
            if( t instanceof ConnectTimeoutException ){
                throw new RemoteException("Se alcanzó el limite de tiempo para esperar respuesta del servidor.",e);
            }else if(t instanceof  ConnectException){
                throw new RemoteException("Conexión rechazada - Ocurrio un error mientras se intentaba establecer conexión con el servidor",e);
            }else{
                throw new RemoteException("No se pudo establecer conexión con el servidor enviar la información ",e);
            }
        }
        catch (IOException ex) {            
            application.addToMainTable(monitorID, dataSource, "ERROR", ex.getMessage(), new Date());           
            log.error("IOException " + ex.getMessage());
            log.debug("IOException", ex);
            throw new InvalidDataException("[ERROR] Ocurrió un error mientras se intentaba envíar la información ");
        }finally{
            // This runs on success and on failure so the transport is always released after the
            // stamping call.
            try {
                stub._getServiceClient().cleanupTransport();
            } catch (Exception ex) {
               log.debug("Error cleanupTransport()",ex);
            }
        }
        return response;
    }

    /**
     * Builds the request with the inherited user name and password, zip disabled, and the raw
     * bytes wrapped by toDataHandler.
     */
    private Timbrar getTimbradoObj( byte fileContent[]){
        Timbrar tim = new Timbrar();        
        tim.setUsuario(getUserName());
        tim.setPassword(getPassword());        
        tim.setZip(Boolean.FALSE);        
        tim.setCfdi(toDataHandler(fileContent));       
        return tim;
    }
    
    @SuppressWarnings("ConvertToStringSwitch")
    @Override
    public void sendCompleted(Object obj) {
        if(!(obj instanceof CFDICertificacion)){
            log.warn("Se esperaba "+ CFDICertificacion.class + " pero se obtuvo "+ obj.getClass());
            return;
        }
        CFDICertificacion response = (CFDICertificacion) obj;
        log.debug("Request: "+response.getStatus()+" "+response.getMensaje());
        // Files are written only when the overall request status is 200. Within it, each result
        // with status 200 or 307 gets its XML and QR image saved, and other results are skipped.
        if( response.getStatus() != Estatus_Timbrado.REQUEST_CORRECTO.val ) return;
        DownloadsConfig downs = getDownsConfig();
        File path= downs.getDownloadDir();
        CFDIResultadoCertificacion[] resultados = response.getResultados();
        for(int i=0; resultados!=null && i<resultados.length; i++){
            CFDIResultadoCertificacion resultado = resultados[i];
            log.debug( String.format("Estatus:%s  Mensaje: %s",resultado.getStatus(), resultado.getMensaje()));
            int resultadoStatus = resultado.getStatus();
            if( resultadoStatus == Estatus_Timbrado.VALIDACION_CORRECTO.val
                    || resultadoStatus == Estatus_Timbrado.VALIDACION_YA_TIMBRADO.val){

                String fName = resultado.getUuid()+".xml";
                File fileToWrite = new File(path, fName);

                try {
                    // The check rejects names that resolve outside the download directory; for
                    // base /out, a UUID of "../x" resolves to /x.xml and is refused.
                    if (!isInsideDir(path, fileToWrite)) {
                        throw new IOException("Nombre de archivo no válido: " + fName);
                    }
                    byte xmlResultado[] = ERPClientUtils.getBytes(resultado.getCfdiTimbrado());
                    application.addToMainLog(String.format("Guardando xml timbrado %s ", fileToWrite.getAbsolutePath()));
                    ERPFileUtils.writeFile(fileToWrite,xmlResultado);
                } catch (Exception e) {
                    log.error(String.format("Hubo problemas almacenar el XML en %s. %s", fileToWrite.getAbsolutePath(), e.getLocalizedMessage()) );
                    application.addToMainLog(String.format("[ERROR] Al almacenar el XML en %s. %s", fileToWrite.getAbsolutePath(), e.getLocalizedMessage()) );
                }
                // Unlike the XML name, the image name uses the UUID after Utils.cleanString. An
                // existing image is left untouched and only noted in the log.
                String imageName = Utils.cleanString(resultado.getUuid())+".png";
                File imageToWrite = new File(path, imageName);                                    
                if(!imageToWrite.exists()){
                    try {
                        application.addToMainLog(String.format("Guardando imagen QRCode en %s", imageToWrite.getAbsolutePath()));
                        ERPFileUtils.writeFile(imageToWrite, ERPClientUtils.getBytes(resultado.getQrCode()));
                    } catch (Exception e) {
                        log.error(String.format("Hubo problemas almacenar el QRCode en %s. %s", imageToWrite.getAbsolutePath(), e.getLocalizedMessage()) );
                        application.addToMainLog(String.format("[ERROR] Al almacenar el XML en %s. %s", imageToWrite.getAbsolutePath(), e.getLocalizedMessage()) );
                    }
                }else application.addToMainLog(String.format("QRCode %s ya existia y no se generó de nuevo.", imageToWrite.getName()));
            }
        }
    }

    /**
     * A null base means the current working directory. The trailing separator keeps a sibling such
     * as /out2/a from matching base /out.
     */
    private static boolean isInsideDir(File base, File file) throws IOException {
        String dir = (base == null ? new File("") : base).getCanonicalPath();
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        return file.getCanonicalPath().startsWith(dir);
    }

    @SuppressWarnings("ConvertToStringSwitch")
    @Override
    public Integer procesaResponse(Object obj) {
        if(!(obj instanceof CFDICertificacion)){
            log.warn("Se esperaba "+ CFDICertificacion.class + " pero se obtuvo "+ obj.getClass());
            return null;
        }
        Integer returnStatus = 0;
        CFDICertificacion response = (CFDICertificacion) obj;
        boolean del = false; //si se debe eliminar o no el fichero origen       
        String state = "OK";
        int requestEstatus = response.getStatus();
        String mensaje = "";
        String detailedMessage = "";
        application.addToMainLog(response.getStatus()+":"+response.getMensaje());
        // A request-level 500 produces a single ERROR row and leaves del false, so the watcher
        // keeps the source file.
        if( requestEstatus == Estatus_Timbrado.REQUEST_ERROR.val ){
            state = "ERROR";
            mensaje = "Han ocurrido errores que no han permitido completar el proceso de validación/certificación";
            detailedMessage = "Origen de datos: "+dataSource;
            application.addToMainTable(monitorID, dataSource, state, mensaje, new Date());
            application.addToMainLog(String.format("%s -- %s - %s",requestEstatus, state, detailedMessage));
        }else if( response.getResultados() != null ){
            // state, del and returnStatus are overwritten on each pass, so the last result decides
            // them: for results [200, 307] the method returns 307 with del false.
            for( CFDIResultadoCertificacion result : response.getResultados() ){
                int resultStatus = result.getStatus();
                returnStatus = resultStatus;               
                // REQUEST_CORRECTO.val is 200, the same value as VALIDACION_CORRECTO, so a
                // per-result 200 lands in this branch and marks the source for deletion.
                if(resultStatus == Estatus_Timbrado.REQUEST_CORRECTO.val ){
                    state = "OK";
                    detailedMessage = result.getMensaje()+" "+ result.getUuid();
                    mensaje= "El proceso de validación se ha completado correctamente";
                    del = true;
                }else if( resultStatus == Estatus_Timbrado.VALIDACION_YA_TIMBRADO.val ){
                    state = "OK";
                    mensaje = result.getMensaje();
                    detailedMessage = result.getStatus()+":"+mensaje;
                    del = false;
                }else {
                    state = "ERROR";
                    mensaje = result.getMensaje();
                    detailedMessage = result.getStatus()+":"+mensaje;
                    del = false;
                }
                application.addToMainTable(monitorID, dataSource, state, mensaje, new Date());
                application.addToMainLog(String.format("%s -- %s - %s",resultStatus, state, detailedMessage));
            }
        }
        // Called on every typed response, including request errors; source is the inherited field
        // holding the processed item.
        getWatcher().actionsAfterProcessed(del, source);
        log.info("status: "+response.getStatus()+" "+ dataSource +" "+response.getMensaje());
        log.info(new ResultadoResponseWrapper(requestEstatus, dataSource +" "+ response.getMensaje()));
        return returnStatus;
    }

    @Override
    public void sendLogMessage(String msg) {
       throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Two constants share the value 200, so comparing a status with either one gives the same
     * result; 307 marks a CFDI that is already stamped, and 500 marks a failed request.
     */
    public enum Estatus_Timbrado{

        REQUEST_ERROR(500),
        REQUEST_CORRECTO(200),
        VALIDACION_CORRECTO(200),
        VALIDACION_YA_TIMBRADO(307);
        final int val;

        Estatus_Timbrado(int value){
            this.val = value;
        }
    }

 
}
