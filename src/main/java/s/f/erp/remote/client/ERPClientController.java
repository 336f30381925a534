package s.f.erp.remote.client;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import s.f.erp.remote.client.config.ConfigHandler;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.config.PrintConfig;
import s.f.erp.remote.client.file.ERPFilePrinting;
import s.f.erp.remote.client.gui.ERPClientView;
import s.f.erp.remote.client.invoice.ERPCallablesManager;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.util.InvalidDataException;

public class ERPClientController implements ClientApp
{
	// Instancia de la vista
	private static ERPClientView view;
	
	// Variables para manejar el Log 
	// mediante Log4J
	private Logger log = Logger.getLogger(getClass());
	// Estatus y operaciones para validar
	// las respuestas al generar el CFDI
	public static final int GENERAR_ESTATUS_CORRECTO = 1;
	/**
	 * Codes repeat across groups (-1 here and below, 200 in several), so compare a value only
	 * against constants of its own group.
	 */
	public static final int GENERAR_ESTATUS_INCORRECTO = -1;
	public static final int GENERAR_OPERACION_CREACION = 1;
	public static final int GENERAR_OPERACION_YA_CREADO = 2;
	public static final int GENERAR_OPERACION_CANCELACION = 0;
	public static final int GENERAR_OPERACION_ERROR_PARSEO = -1;
	public static final int GENERAR_REQUEST_STATUS_CORRECTO = 200;
	// Códigos de error en las respuestas del ERP
	// Status validando XML
	public static final int TIMBRADO_REQUEST_ESTATUS_ERROR = 500;
	public static final int TIMBRADO_REQUEST_ESTATUS_CORRECTO = 200;
	// Status respuesta generando CFDI
	public static final int TIMBRADO_ESTATUS_VALIDACION_YA_TIMBRADO = 307;
	// Status request Autofactura (uno por ticket 200/OK)
	public static final int AUTOFACTURA_TICKET_ERROR = 500;
	public static final int AUTOFACTURA_REQUEST_CORRECTO = 200;
	public static final int AUTOFACTURA_TICKET_YA_FACTURADO = 206;
	public static final int AUTOFACTURA_TICKET_YA_PROCESADO = 202;
	public static final int AUTOFACTURA_TICKET_IMPORTADO_CORRECTO = 200;
	// Lista de los monitores obtenidos
	// de la configuración
	private Map<String,MonitorConfig> monitores = null;
	// Instancia de la configuración de ERP asociada al cliente.
	private ConfigHandler globalConfig = null;
	private ERPCallablesManager callablesManager = null;

	public ERPClientController(ERPClientView clientView, ConfigHandler config, boolean guiEnabled)
	{
		globalConfig = config;
		monitores = globalConfig.getAllConfigs();
		
		// The manager is built once here. setConfig does not rebuild it, so the thread limit read
		// now stays in force.
		callablesManager = new ERPCallablesManager(globalConfig.getMaxDownloadThreads());
		
		// view is static and shared by every instance. With the GUI disabled it keeps whatever an
		// earlier instance set, and console output is skipped only while it is null.
		if (guiEnabled) {
			// Vista principal del Cliente 
			view = clientView;
		}
	}

	/**
	 * Establece la configuración de un monitor en específico.
	 * Si el {Map monitores} es null se instancia.
	 * @param config
	 * @param monitorName
	 */
	public void setConfig(MonitorConfig config, String monitorName){
		if(monitores == null ){
			// Created only when missing. LinkedHashMap keeps monitors in insertion order, and put
			// replaces an entry with the same name.
			monitores = new LinkedHashMap<String, MonitorConfig>();
		}
		monitores.put(monitorName, config);
	}
	
	public void setConfig(ConfigHandler config){
		this.globalConfig = config;
		// This replaces the whole map, dropping monitors added one by one through
		// setConfig(MonitorConfig, String).
		this.monitores = config.getAllConfigs();
	}
	/**
	 * Agrega una nueva línea al Log principal
	 * y lo guarda en un LOG.
	 * @param msg
	 */
	@Override
	public synchronized void addToMainLog(String msg){
		// Se agrega a la consola
		if(view != null){
			view.addToMainLog(ERPClientUtils.format(ERPClientUtils.formatDate(new Date()), msg));
		}
		// Se agrega en el LOG
		log.info("MainLog: " + msg);
	}
	
	@Override
	public synchronized void addToMainLog(String msg, Throwable error){
		// Se agrega a la consola
		if(view != null){
			view.addToMainLog(ERPClientUtils.format(ERPClientUtils.formatDate(new Date()), msg));
		}
		// Se agrega en el LOG
		log.info("MainLog: " + msg, error);
	}
	
	public void addToMainLog(int estatus, String msg){
		msg = ERPClientUtils.format(estatus, ERPClientUtils.formatDate(new Date()), msg);
		// The formatted text then passes through the synchronized overload, which prepends its own
		// timestamp for the view.
		addToMainLog(msg);
	}

	@Override
	public void addToMainTable(String monitorID, String archivo, String estatus, String detalles, Date timestamp)
	{

		if(view != null){
			view.addToMainTable(monitorID, archivo, estatus, detalles, timestamp);
		}
		log.info(String.format("MainTable: archivo: '%s' estatus: '%s' detalles: '%s'", archivo, estatus, detalles));
	}
	
	/**
	 * Escribe en el Log principal
	 * @param msg
	 */
	public synchronized void writeLog(String msg)
	{
		log.info(msg);
	}
	
	@Override
	public void log(String log) {
		this.log.info(log);
	}
	
	@Override
	public void log(File file, String detalles) {
		log.error(ERPClientUtils.format(file.getName(), detalles));
	}
	
	/**
	 * Manda a imprimir un archivo PDF
	 * en base a los atributos de un monitor
	 * en específico.
	 * @param pdfToPrint
	 * @param nombreMonitor
	 */
	@Override
	public synchronized void printDownloadedFile(File pdfToPrint, String nombreMonitor){
		/**
		 * Si la impresión automática está
		 * habilitada, se envía a imprimir
		 * el archivo PDF descargado.
		 */
		PrintConfig conf = monitores.get(nombreMonitor).getPrintConfig();
		
		boolean impresionAutomatica = conf.isAutomaticPrintEnabled();
		String printerName = conf.getPrinterName();
		
		// nombreMonitor must be a key in monitores. The lookup above runs before this null check,
		// so an unknown name fails even when there is no file to print.
		if(pdfToPrint == null){
			return;
		}
		try {
			if(impresionAutomatica){
				// Imprimir archivo
				addToMainLog("Se imprimirá el archivo " + pdfToPrint.getName());
				log.debug("Se imprimirá el archivo " + pdfToPrint.getName() + " en la impresora " + printerName);
				new ERPFilePrinting(pdfToPrint, conf).printFile();
			}else{
				log.debug("No se imprimirá el archivo " + pdfToPrint.getName() + ", la impresión automática está deshabilitada.");
			}
		} catch (InvalidDataException e) {
			// Only InvalidDataException is caught. It is logged at debug with its stack trace and
			// shown on the main log with the file name, and any other exception reaches the
			// caller.
			log.debug("Ha ocurrido un error al imprimir el archivo | ", e);
			addToMainLog(String.format("Ha ocurrido un error al imprimir el archivo %s | %s", pdfToPrint.getName(), e.getMessage()));
		}
		
	}

	public void finishDownloads()
	{
		callablesManager.issueShutdown();
	}

	@Override
	public void submitNewDownload(Callable callable)
	{
		callablesManager.submitNewDownload(callable);
	}

	@Override
	public void submitNewEmailSender(Callable callable)
	{
		callablesManager.submitNewEmailSender(callable);
	}
}
