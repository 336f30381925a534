/*
 * Reads, holds and writes the client's XML configuration with JDOM. loadConfig first reads global
 * settings and then builds one MonitorConfig for each <config> element. The global settings are
 * the upload size limit and the connection timeout, which go into static CONFIG fields, plus the
 * download thread count and the notification email block. Monitors are keyed by id in load order.
 * loadLoggingConfig and loadLogLevel read the email-log section and the log level, and all three
 * load methods share one root element taken from the first document given to any of them.
 * writeConfig serializes the current state into a <root-config> document and overwrites the file
 * from CONFIG.getConfigFile(); two static methods build a blank template and a three-monitor
 * example.
 */
package s.f.erp.remote.client.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.ERPClientAppLauncher;
import s.f.erp.remote.client.logging.LogStatusType;
import s.f.util.InvalidDataException;

public class ConfigHandler {

	/**
	 * Accepted values of the <log> element; they are matched through valueOf, which is exact and
	 * case-sensitive.
	 */
	public static enum LOG_LEVEL {DEBUG, INFO};
	/**
	 * Shared by loadConfig, loadLoggingConfig and loadLogLevel. It is assigned only while null, so
	 * the first document passed to any of them is the one all three read afterwards.
	 */
	private Element root = null;
	/**
	 * Starts at 2 and is written back as <download-threads>; loadConfig turns a configured 1 into
	 * 2.
	 */
	private int maxDownloadThreads = 2;
	private EmailLoggingConfig emailLog = null;
	private EmailNotificaConfig emailNotifica = null;
	/**
	 * Keyed by monitor id. The LinkedHashMap keeps insertion order, which getFirst depends on.
	 */
	private Map<String, MonitorConfig> monitorConfigs;
	private static final Logger log = Logger.getLogger( ConfigHandler.class );
	/**
	 * Written back as the text of <log>. It stays INFO until loadLogLevel or setLogLevel changes
	 * it.
	 */
	private LOG_LEVEL logLevel = LOG_LEVEL.INFO;
	
	public ConfigHandler(){
		monitorConfigs = new LinkedHashMap<String, MonitorConfig>();
	}
	
	public void loadConfig(Document doc) throws InvalidDataException{
		if(root==null)
			root = doc.getRootElement();
		
		Element downloadThreads = root.getChild("download-threads");
		Element elEmailNotifica = root.getChild("emailNotifica");
		Element elMaxFileSize = root.getChild("maxFileSize");
		Element axis = root.getChild("axis");
		
		
		Integer maxFileSize = null;
		// getText is not trimmed, so text such as " 10 " fails to parse, giving null, and
		// CONFIG.maxFileSizeMb keeps its previous value.
		if(elMaxFileSize!=null){
			maxFileSize = getInteger(elMaxFileSize.getText());
		}
		
		if(maxFileSize!=null){
			CONFIG.maxFileSizeMb = maxFileSize.longValue();
		}
		
		log.info("Tamaño máximo de archivo para subir "+CONFIG.maxFileSizeMb+"mb");
		
		// loadAxisConfig returns at once when <axis> is absent, so the next log line reports
		// whatever timeout CONFIG already held.
		loadAxisConfig(axis);
		log.info("Connection timeout = "+CONFIG.axisConnectionTimeout);
		
		
		if(downloadThreads!=null){
			String strNum = downloadThreads.getText();
			try {
				maxDownloadThreads = Integer.parseInt(strNum);
				// Only a parsed 1 is raised to 2; every other number, including 0 or negatives, is
				// kept. Example: "1" gives 2, "4" gives 4, and "x" is logged as an error and gives
				// 2.
				if(maxDownloadThreads==1)
					maxDownloadThreads=2;
				log.info("Cantidad máxima de descargas simultaneas:  "+maxDownloadThreads);
			} catch (NumberFormatException e) {
				log.error("El valor "+strNum+" no representa un número válido.");
				maxDownloadThreads = 2;
			}
		}
		
		try{
			// The object is assigned to emailNotifica before its loadConfig runs, so after an
			// InvalidDataException the field still refers to it and getEmailNotifica returns it.
			if(elEmailNotifica!=null){
				emailNotifica = new EmailNotificaConfig();
				emailNotifica.loadConfig(elEmailNotifica);
			}
		}catch (InvalidDataException e){
				log.warn("No se encontró configuración válida para el envío de notificaciones por correo.", e);
		}
		
		// a single <config> root is treated as a one-monitor list
		List children = null;
		if(root.getName().equals("config")){
			Content c = root.detach();
			children = new ArrayList<Content>();
			children.add(c);
		}
		else
			children = root.getChildren("config");
		
		// The counter is shared by all ids, so suffixes count duplicates overall. For example, ids
		// A, A, B, B are stored as A, A1, B, B2. The appended name is not checked again against
		// the map.
		int mSum = 1;
		Iterator listIt = children.iterator();
		// Errors from every monitor are gathered so that one bad block does not stop the others
		// from loading. Monitors that loaded stay in monitorConfigs even when the method ends by
		// throwing.
		InvalidDataException invalidData = new InvalidDataException();
		while(listIt.hasNext()){
			Element elConfig = (Element) listIt.next();
			// A <config> without an id attribute is named "Monitor", so several of them become
			// "Monitor", "Monitor1", "Monitor2".
			String monitorID = elConfig.getAttributeValue("id", "Monitor");
			if(monitorConfigs.containsKey(monitorID)){
				monitorID += Integer.toString(mSum++);
				log.info("Existen mas de una configuración con el mismo nombre, se les asignara un número para diferenciarlos.");
			}
			
			try{
				MonitorConfig newConfig = new MonitorConfig(elConfig, monitorID);
				log.info(String.format("----- Leyendo configuración para el monitor \"%s\" -----", monitorID) );
				
				// The put comes after loadConfig succeeds, so a monitor whose load throws never
				// enters the map.
				newConfig.loadConfig();
				
				monitorConfigs.put(monitorID, newConfig);
			}catch(InvalidDataException e){
				invalidData.addErrors(e.getAllErrors());
				log.error("Ocurrió un error que impidio cargar la configuración del monitor: \""+monitorID+"\"", e);
			}
		}
		// Thrown only when at least one monitor failed, and it carries the errors of all of them.
		if(invalidData.getAllErrors().size()>0)
			throw invalidData;
	}
	
	/**
	 * Only a positive connection-timeout replaces CONFIG.axisConnectionTimeout. A missing,
	 * non-numeric, zero or negative value keeps the current one.
	 */
	private void loadAxisConfig(Element axis) {
		if(axis==null)
			return;
		
		String connTimeout = axis.getAttributeValue("connection-timeout");
		Integer ct  = getInteger(connTimeout);
		if(ct!=null && ct.intValue()>0){
			CONFIG.axisConnectionTimeout = ct;
		}
	}
	/**
	 * Integer.parseInt also throws NumberFormatException for null, so a missing attribute yields
	 * null just like bad text. For example, "30" gives 30, while "3.5" or null gives null.
	 */
	private Integer getInteger(String value){
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			log.debug("El valor "+value+" no representa un número válido.");			
		}
		return null;
	}

	/**
	 * In console mode it logs an error, with the stack trace only when the root logger is at
	 * DEBUG, and then prints the launcher's usage text. Otherwise the throwable goes only to debug
	 * output and the message is logged as a warning.
	 */
	private void errorMessagesHandler(String msg, Throwable t){
		
		if(CONFIG.CONSOLE_MODE){
			if(t!=null && Logger.getRootLogger().getLevel()==Level.DEBUG)
				log.error(msg, t);
			else
				log.error(msg);
			ERPClientAppLauncher.printUsage();
		}else{
			log.debug(msg, t);
			log.warn(msg);
		}
	}
	
	public MonitorConfig getMonitor(String monitorID) {
		return monitorConfigs.get(monitorID);
	}

	/**
	 * Returns the live map itself, so callers that modify it change this handler's monitors.
	 */
	public Map<String, MonitorConfig> getAllConfigs(){
		return monitorConfigs;
	}
	
	/**
	 * Returns the monitor inserted first, or null when no monitor was loaded.
	 */
	public MonitorConfig getFirst(){
		Set<String> set = monitorConfigs.keySet();
		Iterator<String> setIt = set.iterator();
		if(setIt.hasNext()){
			return monitorConfigs.get(setIt.next());
		}
		return null;
	}
	
	/**
	 * Throws when doc is null. If there is no <emailLog>, it returns null and leaves the emailLog
	 * field untouched. If deserialization fails, it logs the reason and stores null, which
	 * disables email logging.
	 */
	public EmailLoggingConfig loadLoggingConfig(Document doc) throws InvalidDataException{
		if(doc==null)
			throw new InvalidDataException("Archivo de configuración faltante.");
		
		if(root == null)
			root = doc.getRootElement();
		
		Element elEmailLog = root.getChild("emailLog");
		
		if( elEmailLog == null)
			return null;
			
		EmailLoggingConfig emConfig = new EmailLoggingConfig();

		try{
			emConfig.deserialize(elEmailLog);
		}catch(InvalidDataException e){
			log.warn(e.getMessage());
			log.info("Envío de log por email desactivado");
			emConfig=null;
		}
		emailLog = emConfig;
		return emConfig;
	}
	
	/**
	 * Returns null when there is no <log> element and leaves logLevel as it was. The trimmed text
	 * must match exactly: "DEBUG" is accepted, while "debug" logs a warning and falls back to
	 * INFO.
	 */
	public LOG_LEVEL loadLogLevel(Document doc)  throws InvalidDataException{
		if(doc==null)
			throw new InvalidDataException("Archivo de configuración faltante.");
		
		if(root == null)
			root = doc.getRootElement();
		
		Element elLogLevel = root.getChild("log");
		
		if( elLogLevel == null)
			return null;
		
		try{
			logLevel = LOG_LEVEL.valueOf(elLogLevel.getTextTrim());
		}catch(Exception e){
			log.warn("El valor "+elLogLevel.getTextTrim()+" no es un nivel de log válido, se usará "+LOG_LEVEL.INFO);
			logLevel=LOG_LEVEL.INFO;
		}
		
		return logLevel;
	}
	
	public void setEmailLogConfig(EmailLoggingConfig emailLog){
		this.emailLog =emailLog;
	}
	
	public EmailLoggingConfig getEmailLogConfig(){
		return this.emailLog;
	}
	
	
	/**
	 * Builds a template whose root is a single <config>, which loadConfig reads as one monitor.
	 * Most attributes are left empty or carry hint text for the user to fill in.
	 */
	public static Document generateCleanConfig(){
		Element root = new Element("config");
		Document doc = new Document(root);
		Element login = new Element("login");
		root.addContent((new Comment("\n" +
						"Este es un archivo de configuración base, debe ser configurado\n" +
						" acorde a la información de su implementación en Proveedor Ejemplo\n"	)));
		
		login.setAttribute("user", "");
		login.setAttribute("password", "");
		root.addContent(login);
		
		Element watch = new Element("watch");
		root.addContent((new Comment("\n" +
						"directory:    directorio que el sistema escaneara por cambios;\n" +
						"interval:     intervalo de tiempo en que el sistema comprobara si hay cambios/nuevos archivos;\n" +
						"delayToSend:  tiempo que se tardará en mandar un archivo despues de encontrarlo;\n" +
						"fileExtension: extensión del archivo que se enviará\n" +
						"recursive: true si quiere que se tomen en cuenta los archivos dentro de directorios; en caso contrario usar false\n" +
						"delProcessed: false si se quiere mantener el archivo conector procesado; en caso contrario usar true\n" +
						"processedDir: ruta donde poner los archivos procesados, \n "
						)));
		watch.setAttribute("directory", "");
		watch.setAttribute("interval", "");
		watch.setAttribute("delayToSend", "");
		watch.setAttribute("fileExtension", "");
		watch.setAttribute("recursive", "");
		watch.setAttribute("delProcessed", "");
		watch.setAttribute("processedDir", "");
		root.addContent(watch);

		Element download = new Element("download");
		root.addContent((new Comment("\n" +
				"allowed:      si desea descargar=true, si no=false;\n" + 
				"directory:    ruta del directorio donde se almacenaran los archivos descargados;\n" +
				"types:        tipo de archivos que se va a descargar XML ó PDF o ambos XML,PDF;\n" +
				"design:       id del diseño que se va a descargar \n"	)));
		download.setAttribute("allowed", "true");
		download.setAttribute("directory", "");
		Attribute types = new Attribute("types", "");
		download.setAttribute("design", "");
		download.setAttribute(types);
		// This comment is added to root just before <download>, while the sample serie itself goes
		// inside <download>.
		root.addContent((new Comment("Series de ejemplo")));
		Element serie = new Element("serie");
		serie.setAttribute("name", "S");
		serie.setAttribute("design", "123");
		download.addContent(serie);		
		root.addContent(download);

		Element send = new Element("send");		
		send.setAttribute("allowed", "trueORfalse");
		send.setAttribute("zipAttachments", "trueORfalse");
		send.setAttribute("sendXML", "trueORfalse");		
		send.setAttribute("customMessage", "");
		send.setAttribute("subject", "");
		send.setAttribute("emailDesign", "");
		send.setAttribute("PDFDesign", "");
		Element serie2 = new Element("serie");
		serie2.setAttribute("name", "nombreDiseño");
		serie2.setAttribute("design", "idDiseño");
		send.addContent(serie2);
		root.addContent(send);	
		
		Element pdfDesigns = new Element("pdfDesigns");
		Element diseno = new Element("design");		
		diseno.setAttribute("name", "nombreDiseño");
		diseno.setAttribute("id", "idDiseño");		
		pdfDesigns.addContent(diseno);
		root.addContent(pdfDesigns);
		
		Element xmlEmailDesigns = new Element("emailDesigns");		
		Element diseno2 = new Element("design");
		diseno2.setAttribute("name", "");
		diseno2.setAttribute("id", "");		
		xmlEmailDesigns.addContent(diseno2);
		root.addContent(xmlEmailDesigns);
		
		Element dbArgs = new Element("dbArgs");
		dbArgs.setAttribute("port", "9001");
		root.addContent(dbArgs);

		Element behavior = new Element("behavior");
		// The action and environment attributes hold a bracketed, comma-separated list of every
		// Modalidad and Ambiente constant, showing the allowed choices rather than one selected
		// value.
		String modes = Arrays.toString(Modalidad.values());
		behavior.setAttribute("action", modes);
		behavior.setAttribute("environment", Arrays.toString(Ambiente.values()));
		root.addContent(behavior);
		
		Element printConfig = new Element("printConfig");
		printConfig.setAttribute("printerName", "");
		printConfig.setAttribute("automaticPrintingEnabled", "false");
		root.addContent(printConfig);
		
		root.addContent((new Comment("Sección para configurar el envió del log por email, \n" +
									 "atributo interval se da en minutos")));
		Element emailLog = new Element("emailLog");
		emailLog.setAttribute("turnOn", "false" );
		emailLog.setAttribute("interval", "30" );
		emailLog.setAttribute("capacity", "30000");
		emailLog.setAttribute("host", "mail.google.com");
		emailLog.setAttribute("to", "mail@domain.com,mail2@domain.com");
		emailLog.setAttribute("port", "2400");
		emailLog.setAttribute("user", "user@company.com");
		emailLog.setAttribute("password", "123123");
		// The regex removes the brackets that Arrays.toString adds, leaving the LogStatusType
		// names separated by commas.
		emailLog.setAttribute("category", Arrays.toString(LogStatusType.values()).replaceAll("[\\[\\]]", ""));
		emailLog.setAttribute("protocol" , "smtp o smtps");
		root.addContent((new Comment("Se pueden agregar properties para configurar el servidor se smtp o smtps")));
		Element prop1 = new Element("property");
		prop1.setAttribute("name", "mail.smtp.connectiontimeout");
		prop1.setAttribute("value", "1000");
		Element prop2 = new Element("property");
		prop2.setAttribute("name", "mail.smtp.auth");
		prop2.setAttribute("value", "true");
		Element prop3 = new Element("property");
		prop3.setAttribute("name", "mail.smtp.auth.plain.disable");
		prop3.setAttribute("value", "true");
		
		
		emailLog.addContent(prop1);
		emailLog.addContent(prop2);
		emailLog.addContent(prop3);
		
		root.addContent(emailLog);
		
		return doc;
	}
	
	/**
	 * Assembles the example as XML text and parses it with SAXBuilder; a parse or read failure is
	 * logged and the method returns null. The root is <root-config> with three <config> children,
	 * so loadConfig takes its getChildren branch for it.
	 */
	public static Document getExampleConfig(){
		StringBuilder conf = new StringBuilder();
		conf.append("<root-config>");
		conf.append("<!--\n" +
				    "     Este es un EJEMPLO de archivo de configuración para el programa\n" +
				    "     SF.ERPClientConnector de Proveedor Ejemplo, debe ser configurado\n" +
				    "     acorde a la información de su implementación.\n" +
				    " -->");
		
		conf.append("<config id=\"Generacion\">");
		conf.append("<login user=\"usuario@proveedor.example\" password=\"password\"></login>");
		conf.append("<!--\n" +
				    "     directory:       Directorio que el sistema escaneara por cambios;\n" +
				    "     interval:        Intervalo de tiempo en que el sistema comprobara si hay cambios/nuevos archivos;\n" +
				    "     delayToSend:     Tiempo que se tardará en mandar un archivo despues de encontrarlo;\n" +
				    "     fileExtension:   Extensión del archivo que se enviará\n" +
				    "     recursive:       true si quiere que se tomen en cuenta los archivos dentro de directorios; en caso contrario usar false\n" +
				    "     delProcessed:    false si se quiere mantener el archivo conector procesado; en caso contrario usar true\n" +
				    "     processedDir:    ruta donde poner los archivos procesados, \n " +
				    "   -->");
		conf.append("<watch directory=\"C:\\generacion\\\" interval=\"6\" delayToSend=\"4\" fileExtension=\"txt\" recursive=\"false\" delProcessed=\"false\" processedDir=\"C:\\generacion\\procesados\"></watch>");

		conf.append("<!--\n" +
					"     allowed:      si desea descargar=true, si no=false;\n" + 
					"     directory:    ruta del directorio donde se almacenaran los archivos descargados;\n" +
					"     types:        tipo de archivos que se va a descargar XML ó PDF o ambos XML,PDF;\n" +
					"     design:       id del diseño que se va a descargar \n" +
					"   -->");
		conf.append("<download directory=\"C:\\generacion\\descargas\" design=\"368838\" types=\"XML,PDF\" allowed=\"true\">");
		conf.append("<serie name=\"TEST\">");
		conf.append("<design id=\"531510\"></design>");			
		conf.append("</serie>");		
		conf.append("</download>");

		conf.append("<send allowed=\"false\"></send>");
		
		conf.append("<pdfDesigns>");
		conf.append("<design name=\"CFDI impreso\" id=\"368838\"></design>");
		conf.append("<design name=\"CFDI Prefactura\" id=\"531510\"></design>");
		conf.append("</pdfDesigns>");
		conf.append("<emailDesigns>");
		conf.append("<design name=\"e-mail CFD\" id=\"1551\"></design>");		
		conf.append("</emailDesigns>");
		
		conf.append("<dbArgs port=\"9001\"></dbArgs>");	
		conf.append("<behavior action=\"GENERAR\" environment=\"PRODUCCION\"></behavior>");

		conf.append("<!--\n" +
					"     Sección para configurar el envió del log por email \n" +
				    "     atributo interval se da en minutos \n" +
				    "   -->");
		// The <emailLog> element, its properties and its closing tag all sit inside XML comments.
		// The parsed document therefore has no <emailLog>, and loadLoggingConfig returns null for
		// it.
		conf.append("<!--");
		conf.append("<emailLog turnOn=\"false\" interval=\"30\" capacity=\"30000\" ");
		conf.append("host=\"mail.google.com\" to=\"mail@domain.com,mail2@domain.com\" ");
		conf.append("port=\"2400\" user=\"user@company.com\" password=\"123123\" ");
		conf.append("category=\""+Arrays.toString(LogStatusType.values()).replaceAll("[\\[\\]]", "")+"\" ");
		conf.append("protocol=\"smtp o smtps\" >");
		conf.append("-->");
		conf.append("<!--\n" +
				"     Se pueden agregar properties para configurar el servidor "+
				"     se smtp o smtps\n" +
			    "   -->");
		conf.append("<!--");
		conf.append("<property name=\"mail.smtp.connectiontimeout\" value=\"1000\"></property>");
		conf.append("<property name=\"mail.smtp.auth\" value=\"true\"></property>");
		conf.append("<property name=\"mail.smtp.auth.plain.disable\" value=\"true\"></property>");
		conf.append("-->");
		conf.append("<!--</emailLog> -->");
	
		conf.append("</config>");
		
		conf.append("<config id=\"Timbrado\">");
		conf.append("<login user=\"usuario@proveedor.example\" password=\"password\"></login>");
		conf.append("<watch directory=\"C:\\timbrado\\\" interval=\"6\" delayToSend=\"4\" fileExtension=\"xml\" recursive=\"false\" delProcessed=\"true\"></watch>");
		conf.append("<download directory=\"C:\\timbrado\\downloads\" types=\"XML\" allowed=\"true\"></download>");
		conf.append("<dbArgs port=\"9001\"></dbArgs>");
		conf.append("<behavior action=\"TIMBRAR\" environment=\"PRODUCCION\"></behavior>");
		conf.append("</config>");

		conf.append("<config id=\"Autofactura\">");
		conf.append("<login user=\"usuario\" password=\"password\"></login>");
		conf.append("<watch directory=\"C:\\autofactura\\\" interval=\"6\" delayToSend=\"4\" fileExtension=\"txt\" recursive=\"false\" delProcessed=\"true\"></watch>");
		conf.append("<download allowed=\"false\"></download>");
		conf.append("<behavior action=\"AUTOFACTURA\" environment=\"TESTING\"></behavior>");
		conf.append("</config>");
		
		conf.append("</root-config>");
		Document doc = null;

		try {
			StringReader reader = new StringReader(conf.toString());
			SAXBuilder sb = new SAXBuilder();
			doc = sb.build(reader);
		} catch (JDOMException e) {
			log.error("Error al generar configuración de ejemplo. " + e.getMessage());
		} catch (IOException e) {
			log.error("Error al generar configuración de ejemplo. " + e.getMessage());
		}

		return doc;
	}
	
	/**
	 * Replaces any monitor already stored under the same id; unlike loadConfig, it adds no numeric
	 * suffix.
	 */
	public void setMonitorConfig(MonitorConfig config, String monitorID){
		monitorConfigs.put(monitorID, config);
	}

	/**
	 * Child order is download-threads, maxFileSize, log, emailLog, the optional notification
	 * block, the monitors, and then axis. The names download-threads, maxFileSize, log and
	 * axis/connection-timeout match what the load methods read back. Monitors come from the
	 * application-wide handler reached through ERPClientApp, not from this instance's map.
	 */
	private Document getConfigAsXML() {
		Element rootConfig = new Element("root-config");
		rootConfig.addContent(getMaxDownloadThreadsElement());
		rootConfig.addContent(getMaxFileSizeElement());
		// When no email-log config was loaded, a new EmailLoggingConfig is created and kept in the
		// field, so the written file always includes that section.
		if(emailLog==null)
			emailLog = new EmailLoggingConfig();
		Element elLog = new Element("log");
		elLog.setText(logLevel.name());
		rootConfig.addContent(elLog);
		rootConfig.addContent(emailLog.serialize());
		if(emailNotifica!=null)
			rootConfig.addContent(emailNotifica.serialize());
		
		Map<String, MonitorConfig> cMonitores = ERPClientApp.getApplication().getConfig().getAllConfigs();
		Set<String> set = cMonitores.keySet();
		Iterator<String> it = set.iterator();
		
		while(it.hasNext()){
			MonitorConfig m = cMonitores.get(it.next());
			rootConfig.addContent(m.serialize());
		}
		
		Element axis = new Element("axis");
		axis.setAttribute("connection-timeout", Integer.toString(CONFIG.axisConnectionTimeout));
		rootConfig.addContent(axis);
		
		return new Document(rootConfig);
	}
	
	private Element getMaxDownloadThreadsElement(){
		Element e = new Element("download-threads");
		e.setText(Integer.toString(maxDownloadThreads));
		return e;
	}
	private Element getMaxFileSizeElement(){
		Element e = new Element("maxFileSize");
		e.setText(Long.toString(CONFIG.maxFileSizeMb));
		return e;
	}	
	/**
	 * Overwrites the configuration file. Any exception is logged and not rethrown, so callers
	 * cannot tell whether the save succeeded.
	 */
	public void writeConfig() {
		File pathToConfigFile = CONFIG.getConfigFile();
		Document doc = getConfigAsXML();
		
		XMLOutputter xmlout;
		try {

			xmlout = new XMLOutputter(Format.getPrettyFormat());
			Format f = xmlout.getFormat();
			// Empty elements are written as an open and close tag pair, and line breaks follow the
			// platform's separator.
			f.setExpandEmptyElements(true);
			f.setLineSeparator(System.getProperty("line.separator"));
			xmlout.setFormat(f);
			log.debug("Guardando configuración: ");
			FileOutputStream fos = new FileOutputStream(pathToConfigFile);
			try {
				log.debug("Escribiendo configuración: en la ruta: "+pathToConfigFile);
				xmlout.output(doc, fos);
				fos.flush();
			} finally {
				// Runs even when output throws, so the file handle is released before the outer
				// catch logs the failure.
				fos.close();
			}
		} catch (Exception e) {
			log.error("No se pudo guardar la configuración", e);
		}
	}
	
	public int getMaxDownloadThreads(){
		return maxDownloadThreads;
	}

	public EmailNotificaConfig getEmailNotifica() {
		return emailNotifica;
	}
	
	public void setLogLevel(LOG_LEVEL logLevel){
		this.logLevel = logLevel;
	}
	
	public LOG_LEVEL getLogLevel(){
		return this.logLevel;
	}
	/**
	 * Configures console logging at DEBUG and passes the example document and the /tmp directory
	 * to ERPClientAppLauncher.writeConfig.
	 */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.DEBUG);
		Document doc = ConfigHandler.getExampleConfig();
		ERPClientAppLauncher.writeConfig(doc, new File("/tmp/"));
	}
}
