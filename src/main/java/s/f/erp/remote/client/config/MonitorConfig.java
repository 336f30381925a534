/*
 * Holds the configuration of one monitor, read from a JDOM element and rebuilt as one. loadConfig
 * looks up the child elements login, behavior, watch or watch_db, download, pdfDesigns, send,
 * emailDesigns, dbArgs and printConfig and loads each into its own section object. Failures in
 * login, behavior, watcher and download are gathered into a single InvalidDataException, while
 * failures in the design lists, email sending and printing are only logged. serialize writes the
 * current fields plus the shared CONFIG.DB_PORT back into a "config" element, and it reads
 * loginConfig and watcherConfig without null checks, so those must be loaded or set first.
 */
package s.f.erp.remote.client.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.print.attribute.HashPrintRequestAttributeSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jdom.Element;

import s.f.erp.remote.client.CONFIG;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Configuración para el monitor de directorios.
 */
public class MonitorConfig {
	/**
	 * Modalidad actual del aplicativo
	 */
	private Modalidad currentBehavior = Modalidad.GENERAR;

	/**
	 * Ambiente actual de la aplicación
	 */
	private Ambiente currentEnvironment = Ambiente.TESTING;

	/**
	 * Configuración para login.
	 */
	private LoginConfig loginConfig = null;

	/**
	 * Configuración de impresión automática de comprobantes XML utilizando su
	 * visualizador PDF correspondiente
	 */
	private PrintConfig printConfig = null;

	/**
	 * Información para el monitoreo
	 */
	private WatcherConfig watcherConfig = null;

	/**
	 * Configuración a usar para descarga de información.
	 */
	private DownloadsConfig downloadsConfig = null;

	/**
	 * Información para enviar correos electrónicos.
	 */
	private SendEmailConfig sendEmailConfig = null;

	/**
	 * Nombres de los diseños de pdf (solo para la interfaz gráfica).
	 */
	private PDFDownloadsDesignsConfig pdfDesigns = null;

	/**
	 * Nombres de los diseños de los correos que se mandan
	 */
	private PDFEmailDesignsConfig pdfEmailDesigns = null;

	/**
	 * Root de la configuración
	 */
	private Element rootConfig;
	/**
	 * Identifier given at construction; serialize writes it as the "id" attribute of the root
	 * element.
	 */
	private String monitorID;

	/**
	 * Logger
	 */
	Logger log = Logger.getLogger(this.getClass());

	/**
	 * Only stores the arguments; nothing is parsed until loadConfig is called, so until then every
	 * section field is null and behavior and environment keep their defaults.
	 */
	public MonitorConfig(Element config, String monitorID) {
		this.rootConfig = config;
		this.monitorID = monitorID;
	}

	/**
	 * Carga la configuración del monitor, asi como los argumentos de la base
	 * datos
	 * 
	 * @throws InvalidDataException
	 *             Contendrá todos los errores ocurridos al cargar la
	 *             configuración de los elementos (si hay alguno)
	 */
	public void loadConfig() throws InvalidDataException {

		// The element given to the constructor is required, since every section is looked up under
		// it.
		if (this.rootConfig == null)
			throw new InvalidDataException("No se ha cargado el elemento root");

		// JDOM's getChild returns null when the child is missing, and each section loader below
		// decides whether a null element is an error.
		Element elLogin = rootConfig.getChild("login");
		Element elWatch = rootConfig.getChild("watch");
		Element elWatchDB = rootConfig.getChild("watch_db");
		Element elDownload = rootConfig.getChild("download");
		Element elPDFDesigns = rootConfig.getChild("pdfDesigns");

		Element elEmailSend = rootConfig.getChild("send");
		Element elEmailDesigns = rootConfig.getChild("emailDesigns");

		Element eldbArgs = rootConfig.getChild("dbArgs");
		Element elBehavior = rootConfig.getChild("behavior");

		Element elPrinter = rootConfig.getChild("printConfig");

		// Errors are added per section key and this exception is thrown only at the end if at
		// least one was recorded, so every section is attempted even after an earlier one fails.
		InvalidDataException exception = new InvalidDataException(
				"Ocurrieron uno o varios errores al cargar la configuración");

		try {
			log.debug("Cargando datos de auntenticación");
			// The field is assigned before loading, so after a failure it still holds the partly
			// loaded object.
			loginConfig = new LoginConfig();
			loginConfig.loadConfig(elLogin);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			exception.addError("login", e.getMessage());
		}

		// The behavior element is optional; when it is absent, currentBehavior stays GENERAR and
		// currentEnvironment stays TESTING.
		if (elBehavior != null)
		{
			try {
				loadBehavior(elBehavior);
			} catch (InvalidDataException e) {
				exception.addError("behavior", e.getMessage());
			}
		}
		

		try {
			log.debug("Cargando configuración de monitoreo");
			// watch takes precedence: if both watch and watch_db are present, only the directory
			// watcher is loaded.
			if (elWatch != null) {
				watcherConfig = new DirectoryWatcherConfig();
				watcherConfig.loadConfig(elWatch);
			} else if (elWatchDB != null) {
				watcherConfig = new DatabaseWatcherConfig();
				watcherConfig.loadConfig(elWatchDB);
			} else {
				String msg = "No se encontró configuración válida para el DirectoryWatcher (watcher) o DatabaseWatcher(watcher_db).";
				throw new InvalidDataException(msg);
			}
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			exception.addError("watcher", e.getMessage());
		}

		try {
			log.debug("Cargando configuración de descargas", null);
			downloadsConfig = new DownloadsConfig();
			downloadsConfig.loadConfig(elDownload);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			exception.addError("download", e.getSource());
		}

		// Failures here are only logged at debug level and never make loadConfig throw.
		try {
			this.pdfDesigns = new PDFDownloadsDesignsConfig();
			this.pdfDesigns.loadConfig(elPDFDesigns);
		} catch (InvalidDataException e) {
			log.debug(
					"Uso para Interfaz Gráfica - Error al leer los nombres de diseños de PDF",
					e);
		}

		// A missing or invalid send element only logs a warning, and sendEmailConfig keeps the
		// object created here.
		try {
			sendEmailConfig = new SendEmailConfig();
			sendEmailConfig.loadConfig(elEmailSend);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.warn("El elemento send para la configuración de envío de correos no existe.");
		}

		try {
			this.pdfEmailDesigns = new PDFEmailDesignsConfig();
			this.pdfEmailDesigns.loadConfig(elEmailDesigns);
		} catch (InvalidDataException e) {
			log.debug(
					"Uso para Interfaz Gráfica - Error al leer los nombres de diseños de emails",
					e);
		}

		// Puerto de la base de datos
		if (eldbArgs != null && !CONFIG.PORT_COMMAND_SET) {
			// The port is read only when dbArgs exists and CONFIG.PORT_COMMAND_SET is false, so a
			// port already set elsewhere wins; for example port="5432" sets CONFIG.DB_PORT to
			// 5432, while a non-numeric value leaves CONFIG.DB_PORT unchanged.
			try {
				Integer dbPort = Integer.valueOf(Utils.cleanString(eldbArgs
						.getAttributeValue("port")));
				CONFIG.DB_PORT = dbPort;
				log.info("BD Puerto: " + dbPort);
			} catch (NumberFormatException e) {
				log.info("No se especifico un puerto para la base de datos válido en el archivo de configuración si no se especifica uno mas adelante se usará 9001");
			}
		}

		// Configuración para impresión automática
		printConfig = new PrintConfig();
		// printConfig is created outside the try, so after loadConfig it is never null;
		// PrintConfig.loadConfig throws only when the element is missing, and in that case
		// automatic printing is forced off.
		try {
			printConfig.loadConfig(elPrinter);
		} catch (InvalidDataException e) {
			log.debug("Problemas al cargar la configuración de impresión", e);
			log.info("Problemas al cargar la configuración de impresión");
			printConfig.setAutomaticPrintEnabled(false);
		}

		log.info(printConfig.isAutomaticPrintEnabled() ? "Impresión automática activada"
				: "Impresión automática no activada");

		// Sections that loaded successfully stay assigned even when this exception is thrown.
		if (exception.getAllErrors().size() > 0) {
			throw exception;
		}

	}

	/**
	 * Upper-cases the action and looks it up in Modalidad, so "generar" becomes GENERAR. An empty
	 * environment means PRODUCCION, unlike the TESTING default kept when the whole behavior
	 * element is missing. If the action is valid but the environment is not, currentBehavior is
	 * already updated when the exception is raised.
	 */
	private void loadBehavior(Element elBehavior) throws InvalidDataException {
		try {
			String action = Utils.cleanString(elBehavior.getAttributeValue("action")).toUpperCase();
			currentBehavior = Modalidad.valueOf(action.toUpperCase());
			log.info("La aplicación se ejecuta en modo " + currentBehavior);			

			String env = Utils.cleanString(elBehavior.getAttributeValue("environment")).toUpperCase();
			currentEnvironment = env.isEmpty() ? Ambiente.PRODUCCION : Ambiente.valueOf(env.toUpperCase());

			log.info(currentEnvironment == Ambiente.TESTING ? "Ambiente de pruebas" : "Ambiente de producción");

		} catch (IllegalArgumentException e) {
			// Turns the IllegalArgumentException from valueOf into an InvalidDataException whose
			// message lists every Modalidad and Ambiente constant, each followed by ", ".
			String msg = "No se ha especificado una modalidad o ambiente válido para esta aplicación.";
			String actions = "Modalidades válidas: ";
			for (Modalidad c : Modalidad.values())
				actions += c + ", ";

			String envs = "Ambientes válidos: ";
			for (Ambiente a : Ambiente.values())
				envs += a + ", ";

			throw new InvalidDataException(msg + " " + actions + " " + envs);
		}
	}

	/**
	 * Obtiene la configuración de identificación.
	 * 
	 * @return La información de identificación.
	 */
	public LoginConfig getLoginConfig() {
		return loginConfig;
	}

	public WatcherConfig getWatcherConfig() {
		return watcherConfig;
	}

	public DownloadsConfig getDownloadsConfig() {
		return downloadsConfig;
	}

	public Modalidad getCurrentBehavior() {
		return currentBehavior;
	}

	public Ambiente getCurrentEnvironment() {
		return currentEnvironment;
	}

	public PDFDownloadsDesignsConfig getPdfDesigns() {
		return pdfDesigns;
	}

	public PDFEmailDesignsConfig getPdfEmailDesigns() {
		return pdfEmailDesigns;
	}

	/**
	 * Never returns null; when no print config exists, it returns a new default instance that is
	 * not stored, so changes made to it are lost.
	 */
	public PrintConfig getPrintConfig() {
		if (printConfig == null)
			return new PrintConfig();
		return printConfig;
	}

	/**
	 * @param currentBehavior
	 *            the currentBehavior to set
	 */
	public void setCurrentBehavior(Modalidad currentBehavior) {
		this.currentBehavior = currentBehavior;
	}

	public void setCurrentEnvironment(Ambiente currentEnvironment) {
		this.currentEnvironment = currentEnvironment;
	}

	/**
	 * @param downloadsConfig
	 *            the downloadsConfig to set
	 */
	public void setDownloadsConfig(DownloadsConfig downloadsConfig) {
		this.downloadsConfig = downloadsConfig;
	}

	/**
	 * @param loginConfig
	 *            the loginConfig to set
	 */
	public void setLoginConfig(LoginConfig loginConfig) {
		this.loginConfig = loginConfig;
	}

	public void setPdfDesigns(PDFDownloadsDesignsConfig pdfDesigns) {
		this.pdfDesigns = pdfDesigns;
	}

	public void setPdfEmailDesigns(PDFEmailDesignsConfig pdfEmailDesigns) {
		this.pdfEmailDesigns = pdfEmailDesigns;
	}

	public void setPrintConfig(PrintConfig printConfig) {
		this.printConfig = printConfig;
	}

	public void setSendEmailConfig(SendEmailConfig sendEmailConfig) {
		this.sendEmailConfig = sendEmailConfig;
	}

	/**
	 * @param watcherConfig
	 *            the watcherConfig to set
	 */
	public void setWatcherConfig(WatcherConfig watcherConfig) {
		this.watcherConfig = watcherConfig;
	}

	public String getMonitorID() {
		return monitorID;
	}

	public SendEmailConfig getSendEmailConfig() {
		return sendEmailConfig;
	}

	/**
	 * Builds a new element from the current fields, and the resulting layout matches what
	 * loadConfig reads back.
	 */
	@SuppressWarnings("unchecked")
	public Element serialize() {

		Element localRoot = new Element("config");

		localRoot.setAttribute("id", monitorID);

		Element login = new Element("login");
		login.setAttribute("user", loginConfig.getUserName());
		login.setAttribute("password", loginConfig.getPass());

		localRoot.addContent(login);

		Element watch = watcherConfig.serialize();
		localRoot.addContent(watch);

		// Download, send, design and print sections are written only when their objects are
		// non-null.
		if (downloadsConfig != null) {
			Element download = downloadsConfig.serialize();
			localRoot.addContent(download);
		}

		if (sendEmailConfig != null) {

			Element send = new Element("send");

			boolean sendAllowed = sendEmailConfig.isSendAllowed();
			send.setAttribute("allowed", Boolean.toString(sendAllowed));

			// When sending is not allowed, only allowed="false" is written and the other send
			// settings are dropped from the output.
			if (sendAllowed) {
				send.setAttribute("zipAttachments", Boolean.toString(sendEmailConfig.isZipAttach()));
				send.setAttribute("sendXML", Boolean.toString(sendEmailConfig.isSendXMLAllowed()));
				send.setAttribute("customMessage", sendEmailConfig.getMessageBody());
				send.setAttribute("subject", sendEmailConfig.getSubject());
				// getEmailDesign must be non-null here, because longValue is called on it outside
				// the inner try.
				send.setAttribute("emailDesign", Long.toString(sendEmailConfig.getEmailDesign().longValue()));
				send.setAttribute("reSendEmail", Boolean.toString(sendEmailConfig.isReSendEmail()));

				// Any exception while writing PDFDesign or the series is only logged; the send
				// element is still added with the attributes written so far.
				try {
					Long emailPdfDesign = sendEmailConfig.getDefaultPDFDesign();
					if (emailPdfDesign != null)
						send.setAttribute("PDFDesign", Long.toString(emailPdfDesign.longValue()));

					Map<String, Long> sEmail = sendEmailConfig.getEmailSeries();
					if (sEmail != null) {
						for (Entry<String, Long> sE : sEmail.entrySet()) {
							Element serie = new Element("serie");
							serie.setAttribute("name", sE.getKey().toString());
							// A series without a design id is written with an empty design
							// attribute.
							String idDiseno = sE.getValue() == null ? "" : sE.getValue().toString();
							serie.setAttribute("design", idDiseno);
							send.addContent(serie);
						}
					}
				} catch (Exception e) {
					log.debug("Problemas al escribir configuración de envíos", e);
				}
			}
			localRoot.addContent(send);
		}

		if (pdfDesigns != null) {
			try {
				Element localPdfDesigns = new Element("pdfDesigns");
				Map<Long, String> designs = pdfDesigns.getDesignsConfig();

				// When the design map is null, an empty pdfDesigns element is still added; an
				// exception inside the loop skips the whole element.
				if (designs != null) {
					Set<Entry<Long, String>> entrySet = designs.entrySet();
					Iterator iterator = entrySet.iterator();
					Entry<Long, String> dData = null;
					while(iterator.hasNext() && (dData = (Entry<Long, String>) iterator.next()) != null) {
						Element diseno = new Element("design");
						diseno.setAttribute("name", dData.getValue());
						diseno.setAttribute("id", Long.toString(dData.getKey().longValue()));
						localPdfDesigns.addContent(diseno);
					}
				}
				localRoot.addContent(localPdfDesigns);
			} catch (Exception e) {
				log.debug("Problemas al escribir PDF_DESIGNS", e);
			}
		}

		if (pdfEmailDesigns != null) {
			try {
				Element xmlEmailDesigns = new Element("emailDesigns");
				Map<Long, String> dDesigns = pdfEmailDesigns.getPdfEmailDesigns();
				if (dDesigns != null) {

					Set<Entry<Long, String>> entrySet = dDesigns.entrySet();
					Iterator iterator = entrySet.iterator();
					Entry<Long, String> dData = null;
					while(iterator.hasNext() && (dData = (Entry<Long, String>) iterator.next()) != null) {
						Element diseno = new Element("design");						
						diseno.setAttribute("name", dData.getValue());
						diseno.setAttribute("id", Long.toString(dData.getKey().longValue()));
						xmlEmailDesigns.addContent(diseno);
					}
				}
				localRoot.addContent(xmlEmailDesigns);
			} catch (Exception e) {
				log.debug("Problemas al escribir EMAIL_DESIGNS");
			}
		}

		// Always written, using the shared static port rather than a value stored in this monitor.
		Element dbArgs = new Element("dbArgs");
		dbArgs.setAttribute("port", String.valueOf(CONFIG.DB_PORT));
		localRoot.addContent(dbArgs);

		Element behavior = new Element("behavior");
		String action = this.currentBehavior.toString();
		behavior.setAttribute("action", action);
		behavior.setAttribute("environment", currentEnvironment.toString());
		localRoot.addContent(behavior);

		if (printConfig != null) {
			Element printing = new Element("printConfig");
			String printerName = Utils.cleanString(printConfig.getPrinterName());
			String printEnabled = Boolean.toString(this.printConfig.isAutomaticPrintEnabled());

			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				// getPrintAttrs returns an empty HashPrintRequestAttributeSet when none is set;
				// the set is Java-serialized and Base64-encoded, which PrintConfig.loadConfig
				// reverses. On an IOException, attributeSet is simply omitted.
				HashPrintRequestAttributeSet hPrint = (HashPrintRequestAttributeSet) this.printConfig.getPrintAttrs();

				ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeObject(hPrint);

				String printAttrs = new String(Base64.encodeBase64(out.toByteArray()));

				printing.setAttribute("attributeSet", printAttrs);
			} catch (IOException e) {
				// No es un error crítico…
				log.debug("Error al escribir los attributos de impresión");
			}

			printing.setAttribute("automaticPrintingEnabled", printEnabled);
			// printerName is written only when automatic printing is enabled, so a disabled
			// configuration loses its printer name on a save and reload.
			if (Boolean.valueOf(printEnabled)) {
				printing.setAttribute("printerName", printerName);
				log.info(printerName.isEmpty() ? "No se configuró impresora"
						: "Se mandará a imprimir a la impresora: " + printerName);
			}

			localRoot.addContent(printing);

		}
		return localRoot;
	}

}
