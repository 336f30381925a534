/*
 * Downloads a receipt's XML or PDF from the CFDI SOAP service and writes it into a target folder,
 * as a Callable run once per receipt identified by folio and serie. call builds the log prefix and
 * runs download, which picks the endpoint from mode and environment and fetches the XML before the
 * PDF. Each fetch uses a CFDIStub built on one static Axis2 configuration context shared by all
 * instances. saveFile writes the returned bytes inside the target folder. Saved names are recorded
 * through CONFIG and reported to the application log, and a saved PDF is also handed to the
 * application for printing.
 */
package s.f.erp.remote.client.invoice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.Ambiente;
import s.f.erp.remote.client.config.Modalidad;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.erp.remote.client.utils.ERPFileUtils;
import s.f.erp.ws.cfdi.CFDIStub;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Descarga el XML y/o el PDF de un comprobante desde el servicio web CFDI y lo guarda en disco
 * 
 */
public class ERPFileDownloader implements Callable<Object>{

	private ClientApp application = null;
	private File path = null;
	private Long folio = null;
	/**
	 * Design id sent with the PDF request; null or -1 turns PDF download off in the constructor,
	 * and it is also the key under which saved PDF names are recorded and looked up.
	 */
	private Long diseno = null;
	private String serie = null;
	private String userName = null;
	private String password = null;
	private Ambiente environment = Ambiente.PRODUCCION;
	private Modalidad mode = null;
	private String monitorID = null;
	private boolean descargaPDF = false;
	private boolean descargaXML = false;
	private static Logger log = Logger.getLogger(ERPFileDownloader.class);
	/**
	 * Set by download, read by call; each stays null when nothing was written, so call records
	 * only what was actually saved.
	 */
	private String savedPDFName = null;
	private String savedXMLName = null;
	private String ARCHIVO_XML = "XML";
	private String ARCHIVO_PDF = "PDF";
	/**
	 * Last file written by saveFile; download prints it only right after a successful PDF save, so
	 * it then refers to the PDF.
	 */
	private File fileToPrint = null;
	private boolean overrideFile = false;
	/**
	 * Built at the start of call and used as the prefix of every log line written while this task
	 * runs.
	 */
	private String taskId = null;		
	
	private static ConfigurationContext configurationContext;

	static{
		// Runs once per class load, so every stub shares one pooled HttpClient: up to 10
		// connections per host, with the connect and socket timeouts both set to
		// CONFIG.axisConnectionTimeout. Any failure here is only logged at debug level, and class
		// loading continues.
		try {
			configurationContext = ConfigurationContextFactory.createDefaultConfigurationContext();
			MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager =	new MultiThreadedHttpConnectionManager();
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
	        params.setDefaultMaxConnectionsPerHost(10);
	        params.setConnectionTimeout(CONFIG.axisConnectionTimeout);
	        params.setSoTimeout(CONFIG.axisConnectionTimeout);
	        multiThreadedHttpConnectionManager.setParams(params);
			
	        // Se crea un objeto httpClient para que todas las conexiones
	        // HTTP del servicio WEB sean administradas por solamente un conexión HTTPCollection
			HttpClient httpClient = new HttpClient(multiThreadedHttpConnectionManager);
			
			// The cached client is picked up by the Axis2 HTTP transport, so stubs reuse pooled
			// connections instead of opening their own.
			configurationContext.setProperty("AutoReleaseConnection", true);
			configurationContext.setProperty("CACHED_HTTP_CLIENT", httpClient);
		} catch (Exception e) {	log.debug("Error al crear configurationContext", e); }
	}
	
	/**
	 * XML-only variant: passes no design, so the PDF flag is false and only the XML is fetched.
	 */
	public ERPFileDownloader(ClientApp app, String userName, String password, Long folio, String serie, File path, Ambiente environment, Modalidad mode, String monitorID, boolean override){
		this(app, userName, password, null, folio, serie, path, environment, mode, false, true, monitorID, override);
	}
	
	/**
	 * PDF-only variant; if diseno is null or -1 the constructor also clears the PDF flag, and the
	 * task then downloads nothing.
	 */
	public ERPFileDownloader(ClientApp app, String userName, String password, Long diseno, Long folio, String serie, File path, Ambiente environment, Modalidad mode, String monitorID, boolean override){
			this(app, userName, password, diseno, folio, serie, path, environment, mode, true, false, monitorID, override);
	}

	
	public ERPFileDownloader(ClientApp app, String userName, String password, Long diseno, Long folio, String serie, File path, Ambiente environment, Modalidad mode, boolean descargaPDF, boolean descargaXML, String monitorID, boolean override) {
		this.monitorID = monitorID;
		this.application = app;
		this.path = path;
		this.mode = mode;
		this.folio = folio;
		this.serie = serie;
		this.diseno = diseno;
		this.password = password;
		this.userName = userName;
		this.environment = environment;
		this.descargaPDF = descargaPDF;
		this.descargaXML = descargaXML;
		this.overrideFile = override;
		// A PDF cannot be generated without a design, so a missing design overrides the requested
		// PDF flag.
		if(diseno == null || diseno == -1){
			this.descargaPDF = false;
		}
	}

	/**
	 * Returns Boolean true only when download finished without a RemoteException or
	 * InvalidDataException; those two are logged and yield false, while any other exception
	 * propagates to the executor.
	 */
	@Override
	public Object call() throws Exception {
		boolean success = false;
		String fileType = (this.descargaXML)?ARCHIVO_XML:ARCHIVO_PDF;		
		// For example monitor "M1", XML, folio 15 and serie "A" give "M1-Downloading-XML-15A"
		// after Utils.cleanString is applied to the serie.
		taskId = String.format("%s-Downloading-%s-%s%s", this.monitorID, fileType, this.folio,Utils.cleanString(this.serie));
		log.info(taskId);
		try{
			download();
			String msg = "EL %s del comprobante %d%s ha sido descargado con éxito y almacenado como %s";
			if(savedPDFName != null){
				saveDownloadedFileName(savedPDFName);
				application.addToMainLog(String.format(msg, ARCHIVO_PDF, folio, serie, savedPDFName));
			}
			if(savedXMLName != null){
				// The XML record is stored with design -1, so it never matches a design key that
				// downloadPDF looks up.
				CONFIG.insertDownloadedFileRecord(folio, serie, -1l, savedXMLName, monitorID);
				application.addToMainLog(String.format(msg, ARCHIVO_XML, folio, serie, savedXMLName));
			}
			success = true;
		} catch (RemoteException e) {
			String msg = taskId+" | Error en el proceso de descarga";
			log.error(msg, e);
			application.addToMainLog(msg + " | " + e.getMessage());	
		} catch (InvalidDataException e) {
			String msg = taskId+" | Error en el proceso de descarga";
			log.error(msg, e);
			application.addToMainLog(msg + " | " + e.getMessage());	
		}		
		return success;
	}
		
	/**
	 * Recording the PDF name under its design lets a later PDF download of the same folio, serie
	 * and monitor reuse that name.
	 */
	private void saveDownloadedFileName(String fileName){
		// The record stores the current diseno, which is the design passed in.
		CONFIG.insertDownloadedFileRecord(folio, serie, diseno, fileName, monitorID);
	}
	
	
	/**
	 * GENERAR in production builds an https URL on the host the application currently uses, and
	 * any other environment uses the fixed testing CFDI URL. TIMBRAR selects the Timbrado service
	 * instead. Any other mode returns null, which both download methods reject with
	 * InvalidDataException.
	 */
	private URL getEndpoint() throws MalformedURLException{
		URL urlToWebService = null;				
		if(Modalidad.GENERAR == mode){
			if(environment == Ambiente.PRODUCCION){
				String protocol = "https";
				String cfdiLast = "/ws/services/CFDI";
				String inUseHost = ERPClientApp.getApplication().getUsingHost();
				urlToWebService = new URL(protocol, inUseHost, cfdiLast);
			}else{
				urlToWebService = new URL("http://testing.invoicing.example/ws/services/CFDI");
				log.info(taskId +" | Conectandose al servidor de pruebas para descargar");
			}	
		}
		
		if(Modalidad.TIMBRAR == mode){
			urlToWebService = (Ambiente.PRODUCCION == environment)
				? new URL("https://invoicing.example/ws/services/Timbrado") // Produccion
				: new URL("http://testing.invoicing.example/ws/services/Timbrado"); // pruebas
		}
		return urlToWebService;
	}

	/**
	 * Synchronized so a single instance never runs two downloads at once over the shared result
	 * fields. A MalformedURLException from the endpoint is turned into InvalidDataException so
	 * that call handles it like bad data.
	 */
	private synchronized void download() throws RemoteException, InvalidDataException{
		try {
			URL urlToWebService = getEndpoint();
			// The XML is fetched before the PDF; the PDF request uses the design passed in.
			if(descargaXML){
				savedXMLName = downloadXML(urlToWebService);
			}
			if(descargaPDF){
				savedPDFName = downloadPDF(urlToWebService);
				if(savedPDFName != null)
					application.printDownloadedFile(fileToPrint, monitorID);
			}				
		} catch(RemoteException e){ 
			throw e;
		} catch(InvalidDataException e){ 
			throw e;
		} catch (MalformedURLException e) {
			throw new InvalidDataException("La url del endpoint no es valida. "+e.getMessage());
		}
	}

	/**
	 * Returns the saved file name, or null when the service returns nothing or a non-server error
	 * status. A server error status becomes InvalidDataException, and transport failures are
	 * rethrown as RemoteException with the receipt in the message.
	 */
	private String downloadXML(URL endpoint) throws RemoteException, InvalidDataException{
		String errorMsg = String.format("Error al descargar el XML para el comprobante %d%s | ",folio, serie);
		if(endpoint == null || endpoint.toString().length() <= 0){
			throw new InvalidDataException("No se proporcionó una URL válida " + endpoint);
		} 
		CFDIStub.RespuestaCFDI responseXML = null;
		// Default name, e.g. folio 15 and serie "A" give "CFD-15A.xml"; it is replaced only by a
		// remote XML_FILENAME value ending in ".xml".
		String rName = String.format("%s-%d%s.xml", "CFD", folio, serie);
		byte[] fileData = null;
		String fileName = null;
		CFDIStub stub = null;		
		try {
			stub = new CFDIStub(configurationContext, endpoint.toString());
			log.debug(taskId+" | Iniciando Request al WS CFDI para descargar archivo XML");
			CFDIStub.ObtenerDatos objDatos = getObtenerDatosObj();
			log.info(taskId+" | Descargando XML " + folio+serie);
			responseXML = stub.obtenerDatos(objDatos).get_return();
			if(responseXML != null){
				if(responseXML.getEstatus() == 200){ //SUCCESS
					String remoteName = null;
					CFDIStub.CFDI [] comprobantes = responseXML.getComprobantes();
					CFDIStub.CampoDinamico cd[] = null;
					// Only the first returned receipt is used; any further ones are ignored.
					if (comprobantes != null && comprobantes.length > 0){
						CFDIStub.CFDI comp = comprobantes[0];
						DataHandler xml = comp.getXml();
						fileData = ERPClientUtils.getBytes(xml);
						cd = comp.getCampoDinamico();							
					}
					for (int i = 0; cd != null && i < cd.length; i++) {
						CFDIStub.CampoDinamico c = cd[i];
						if(!"XML_FILENAME".equals(c.getCampo()))
							continue;
						remoteName = c.getValor();
						if(remoteName.endsWith(".xml"))
							rName = remoteName;
						// The loop stops at the first XML_FILENAME field even when its value was
						// not usable, keeping the default name.
						break;
					}
					if(fileData != null){
						log.info(taskId+" | Escribiendo XML " + folio+serie);
						fileName =  saveFile(rName, fileData);
					}
				} else{ 
					String msg = String.format("%s Estatus:[%s]  Mensaje: %s ", errorMsg, responseXML.getEstatus(), responseXML.getMensaje());					
					if(ERPGeneracionSender.Estatus.isServerError(responseXML.getEstatus())){
						throw new InvalidDataException(msg);
					} else {
						log.error(taskId+" | " + msg);
						application.addToMainLog(msg);
					}
				}
			} else {
				log.info(taskId+" | No se regresaron resultados.");
			}
		} catch (RemoteException re) {
			throw new RemoteException(errorMsg, re);
		} catch (IOException ioe) {
			throw new RemoteException("Error al leer bytes del PDF recibido", ioe);
		} finally{
			// Releases the pooled connection back to the shared manager, even when the call
			// failed.
			if(stub != null)
				try { stub._getServiceClient().cleanupTransport(); } catch (AxisFault e) {
					log.debug(taskId+" | Axisfault al ejecutar cleanup de conexión", e);
				}
		}
		return fileName;
	}

	/**
	 * The receipt is looked up by folio and serie with the user's credentials; the uuid is left
	 * null.
	 */
	private CFDIStub.ObtenerDatos getObtenerDatosObj(){
		CFDIStub.ObtenerDatos params = new CFDIStub.ObtenerDatos();
		params.setUsuario(userName);
		params.setPassword(password);
		params.setUuid(null);
		params.setFolio(folio);
		params.setSerie(serie);
		return params;
	}
	
	
	/**
	 * Mirrors downloadXML, but the request also carries the design and the file name comes from
	 * the response or from a previous download record.
	 */
	private String downloadPDF(URL endpoint) throws RemoteException, InvalidDataException{	
		String errorMsg = String.format("Error al descargar el PDF para el comprobante %d%s con diseño %s | ",folio, serie, diseno);
		if(endpoint == null || endpoint.toString().length() <= 0)
			throw new InvalidDataException("No se proporcionó una URL válida");
			CFDIStub.RespuestaPDF responsePDF = null;
			byte[] fileData = null;
			String fileName = null;
			CFDIStub stub = null;
			try {
				String strEndpoint = endpoint.toString();
				stub = new CFDIStub(configurationContext, strEndpoint);
				CFDIStub.GenerarPDF params = getGenerarPDFParams();
				log.debug(taskId+" | Iniciando Request al WS CFDI para descargar archivo PDF");
				log.info(taskId+" | Descargando PDF " + folio+serie);
				responsePDF = stub.generarPDF(params).get_return();
					
				
				if(responsePDF != null){
					if(responsePDF.getEstatus() == 200){ //SUCCESS
						String PDFRemoteName = responsePDF.getNombre(); 
						Map downloadedFile = CONFIG.selectDownloadedFileName(folio, serie,monitorID);						
						String rName = null;						
						// A name already recorded for this folio, serie, monitor and design is
						// reused, so saveFile then overwrites that file or picks a copy name
						// according to overrideFile.
						if(downloadedFile !=null && downloadedFile.containsKey(diseno)){
							rName = (String) downloadedFile.get(diseno);
						}else{							
							// A remote name without a .pdf ending is expanded, e.g. "Factura" with
							// folio 15 and serie "A" becomes "Factura-15A.pdf".
							rName = (PDFRemoteName.endsWith(".pdf"))
								? PDFRemoteName
								: String.format("%s-%d%s.pdf", responsePDF.getNombre(), folio, serie);						}
						
						DataHandler pdf = responsePDF.getPdf();
						fileData = ERPClientUtils.getBytes(pdf);
						log.info(taskId+" | Escribiendo PDF " + folio+serie);
						fileName = saveFile(rName, fileData);
						
					} else{ 
						String msg = String.format("%s Estatus:[%s]  Mensaje: %s ", errorMsg, responsePDF.getEstatus(), responsePDF.getMensaje());					
						if(ERPGeneracionSender.Estatus.isServerError(responsePDF.getEstatus())){
							throw new InvalidDataException(msg);
						} else {
							log.error(taskId+" | " + msg);
							application.addToMainLog(msg);
						}
					}
				} else {
					log.info(taskId+" | No se regresaron resultados.");
				}
			} catch (RemoteException re) {
				throw new RemoteException(errorMsg, re);
			} catch (IOException ioe) {
				throw new RemoteException("Error al leer bytes del PDF recibido", ioe);
			} finally{
				if(stub != null)
					try { stub.cleanup(); } catch (AxisFault e) {
						log.debug(taskId+" | Axisfault al ejecutar cleanup de conexión", e);
					}
			}
		return fileName;
	}
	
	/**
	 * Returns the name actually written, which differs from the requested one when a copy name had
	 * to be chosen; that returned name is what gets recorded and logged.
	 */
	private String saveFile(String name, byte[] fileData) throws InvalidDataException {
		File file = new File(path.getAbsolutePath(), name);
		boolean insideFolder = false;
		try {
			// A name such as "../x.pdf" resolves outside the target folder and is rejected; if the
			// path cannot be resolved, insideFolder stays false and the file is rejected too.
			insideFolder = isInsideFolder(path.getAbsoluteFile(), file);
		} catch (IOException e) {
			log.error(taskId+" | No fue posible resolver la ruta del archivo \""+name+"\"", e);
		}
		if(!insideFolder){
			String msg = String.format(taskId+" | El nombre de archivo recibido no es válido: \"%s\"", name);
			log.error(msg);
			throw new InvalidDataException(msg);
		}
		
		if(file.exists()){
			if(overrideFile){
				log.info(taskId+" | El archivo "+name+" ya existe, se va a sobreescribir.");
			}else{
				// Without override, an existing file is kept and ERPFileUtils supplies another
				// file to write to.
				file = ERPFileUtils.getNextFileForCopy(file);
				name = file.getName();
			}
		}		
		FileOutputStream fos = null;
		try {
			log.debug(taskId+" | Escribiendo el archivo \""+file.getName()+"\"");
			fos = new FileOutputStream(file);
			fos.write(fileData);
			// Set only after the write succeeds, so a failed write never becomes the file to
			// print.
			fileToPrint = file;
			log.debug(taskId+" | Archivo generado y almacenado correctamente \""+name+"\"");
		} catch (IOException e) {
			String msg =String.format(taskId+" | Error al escribir el archivo descargado: \"%s\"", file.getAbsolutePath());
			log.error(msg, e);
			throw new InvalidDataException(msg);
		} finally {
			try { if (fos != null) fos.close(); } catch (IOException e) {}
		}
		return name;
	}
	
	/**
	 * Canonical paths resolve ".." segments and links before comparing. The trailing separator
	 * keeps a sibling such as "/data/outX/a" from matching the base "/data/out".
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Same lookup as getObtenerDatosObj, plus the design that selects the PDF layout.
	 */
	private CFDIStub.GenerarPDF getGenerarPDFParams(){
		CFDIStub.GenerarPDF params = new CFDIStub.GenerarPDF();
		params.setUsuario(userName);
		params.setPassword(password);
		params.setDiseno(diseno);
		params.setUuid(null);
		params.setFolio(folio);
		params.setSerie(serie);
		return params;
	}
	public static void main(String[] args) throws IOException {
		System.out.println(createTempFile("1201410000005CPMNOM", ".txt"));
	}
	/**
	 * Builds the name from the prefix, the current time in milliseconds and the suffix inside
	 * /tmp. It repeats while that file exists, printing the existing file's lines, then creates
	 * the file and throws IOException if creation reports false.
	 */
	private static File createTempFile(String prefix, String suffix) throws IOException {		
		boolean exist = false;
		File f =null;
		do {
			String s = Long.toString(System.currentTimeMillis());
			String n = prefix.concat(s).concat(suffix);
			f = new File("/tmp/", n);			
			System.out.println(f);
			exist = f.exists();
			if (exist){
				System.out.println("inside if");
				System.out.println(org.apache.commons.io.IOUtils.readLines(new FileInputStream(f)));
			}			
			System.out.println("exist = " + exist);
		} while (exist);
		boolean created = f.createNewFile();
		if (!created){
		    throw new IOException("No fue posible crear el archivo " + f);
		}
		return f;
	}
	
}
