/*
 * Reads a "watch" XML element into the settings of a polling directory monitor, writes them back
 * as an element, starts the monitor and handles each file once it has been processed. loadConfig
 * gathers every validation problem into one InvalidDataException and throws it only at the end, so
 * the caller sees all errors at once; the optional split settings only log their failures. start
 * builds a DirectoryWatcher fed by this config plus an ERPFileListener and keeps it, and update
 * relies on that stored watcher, so update needs a successful start first. actionsAfterProcessed
 * resolves the reported name against the watched directory and then deletes it, moves it or leaves
 * it in place.
 */
package s.f.erp.remote.client.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.Element;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.file.ERPFileListener;
import s.f.erp.remote.client.utils.ERPFileUtils;
import s.f.erp.utils.fs.watcher.DirectoryWatcher;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

public class DirectoryWatcherConfig extends WatcherConfig{
	/**
	 * Directory being monitored; processed file names are resolved against it, and it stays null
	 * until loadConfig validates it or setDirUploads is called.
	 */
	private File dirUploads = null;
	private boolean recursive = false;
	/**
	 * Only filled when delProcessed is false and a processedDir attribute is present, falling back
	 * to the CONFIG default directory when the given one is invalid.
	 */
	private File dirMoveProcessed = null;
	private boolean delProcessed = false;
	private String fileExtension = null;
	/**
	 * When no splitDir is configured this becomes a sibling of dirUploads named after it plus
	 * "-split".
	 */
	private File splitDir = null;
	private final String expectedElementName = "watch";
	
	/**
	 * Assigned only after a watcher has started without an exception; update dereferences it.
	 */
	private DirectoryWatcher myDirectoryWatcher = null;
	private boolean splitFiles = false;
	private Charset encoding = null;
	/**
	 * Column positions read from the split element, defaulting to 1 for folio and 2 for serie.
	 */
	private int idxFolio = 1;
	private int idxSerie = 2;
	
	
	/**
	 * Written to the split element by serialize only when non-null.
	 */
	private Integer splitGroup = null;
	
	/**
	 * Constant names double as XML attribute names through name(), so renaming a constant changes
	 * the configuration format that is read and written.
	 */
	private enum Attribute{
		directory, fileExtension, 
		interval, delayToSend,
		recursive, delProcessed, processedDir, 
		sendThreads, notifyError, splitFiles, splitDir,
		encoding, folio, serie, splitGroup, 
		
	}
	
	private enum Child{
		split 
	}
	
	@Override
	public void loadConfig(Element elWatch) throws InvalidDataException {
		// Collects errors from every step below instead of stopping at the first one.
		InvalidDataException exception = new InvalidDataException("Ocurrió uno o varios errores mientras se cargaba la configuración" + ": Elemento watch" );
		// A missing element is the only case that throws at once, since nothing else can be read
		// from it.
		if (elWatch == null){
			exception.addError("watch", "No se encontró el elemento watch en la configuración");
			throw exception;
		}
		String elementName =  elWatch.getName();
		// A wrong element name is recorded but loading still continues, so the remaining errors
		// get reported as well.
		if (! expectedElementName.equalsIgnoreCase(elementName)){
			exception.addError("watch", "Se espera el elemento: "+ expectedElementName +" y se tiene el elemento: "+ elWatch.getName());
		}
		log.info("Cargando DirectoryWatcher");
		log.debug("Cargando directorio");
		String watchDir = Utils.cleanString(elWatch.getAttributeValue(Attribute.directory.name()));
		try {			
			// If validation fails the assignment is skipped and dirUploads keeps its previous
			// value, null on a first load.
			dirUploads = ERPFileUtils.getDirIfValid(watchDir);
		} catch (InvalidDataException e) {
			exception.addError("Directory", "No se encuentran los datos del directorio de monitoreo en el archivo de configuración." + e.getMessage());
		}
		log.debug("Cargando fileExtension");
		fileExtension = elWatch.getAttributeValue(Attribute.fileExtension.name());
		// Only an absent attribute is an error; an empty value is accepted and later means every
		// file is considered.
		if (fileExtension == null){
			exception.addError("fileExtension", "No se especificó la extensión de archivos que se tomarán en cuenta. ");			
		}
		
		log.debug("Cargando " + Attribute.interval.name());
		String strlInterval = Utils.cleanString(elWatch.getAttributeValue(Attribute.interval.name()));
		try{
			// A value that does not parse as an integer is recorded as an interval error rather
			// than propagated.
			this.setInterval(Integer.valueOf(strlInterval));
		}catch(NumberFormatException e){
			exception.addError(Attribute.interval.name(), "No se pudo interpretar el valor: " + strlInterval + " como un número para el interval");
		}
		

		log.debug("Cargando " + Attribute.delayToSend.name());
		String strDelay = Utils.cleanString(elWatch.getAttributeValue(Attribute.delayToSend.name()));
		try{
			this.setDelayToSend(Integer.valueOf(strDelay));
		}catch(NumberFormatException e){
			exception.addError(Attribute.delayToSend.name(), "No se pudo interpretar el valor: " + strDelay + " como un número para el delayToSend");
		}

		log.debug("Cargando " + Attribute.sendThreads.name());
		// Number of sending threads, 1 when the attribute is not given.
		setMaxEnvios(getInt(Attribute.sendThreads, elWatch, 1));

		
		/*Carga configuración necesaria para partir los archivos*/
		try {
			log.debug("Cargando " + Attribute.splitFiles.name());
			// Split failures are logged and never added to the collected errors, so a bad split
			// section cannot stop the monitor from loading.
			loadSplitConfig(elWatch);
			if (splitFiles){
				// Reaching here means loadSplitConfig returned normally, so splitDir and encoding
				// have been set.
				log.info("Se dividirán los archivos depositados en " + splitDir.getAbsolutePath());
				log.info("Encoding: " + encoding.displayName() );
				log.info("Folio en posición "+idxFolio );
				log.info("Serie en posición "+idxSerie );

			}else{
				log.info("Partido de archivos desactivado.");
			}
		} catch (InvalidDataException e) {
			log.info("No se encontró configuración válida para el splitter");
			log.debug("Error al cargar splitter", e);

		}
			
			
		// Boolean.valueOf yields true only for "true" in any case; a missing or other value gives
		// false.
		recursive = Boolean.valueOf(elWatch.getAttributeValue(Attribute.recursive.name()));
		delProcessed = Boolean.valueOf(elWatch.getAttributeValue(Attribute.delProcessed.name()));
		
		String processedDir = elWatch.getAttributeValue(Attribute.processedDir.name());
		// The processed directory is ignored when files are deleted; an invalid one falls back to
		// the default, and only a failure of that fallback becomes an error.
		if (!delProcessed){
			if (processedDir != null && processedDir.length() > 0){
				try{
					dirMoveProcessed = ERPFileUtils.getDirIfValid(processedDir);
				}catch (InvalidDataException e) {
					log.debug("El directorio " +processedDir + " no es válido, parametro " + Attribute.delProcessed.name(), e);
					log.warn("El directorio " +processedDir + " no es válido, parametro " + Attribute.delProcessed.name() +" "+ e.getMessage());
					log.warn(String.format("El directorio especificado para mover los archivos procesados no es válido '%s', se intentará usar default dir: %s", processedDir, CONFIG.getDefaultProcessedDir()));
					try {
						dirMoveProcessed = ERPFileUtils.getDirIfValid(CONFIG.getDefaultProcessedDir().getAbsolutePath());
						log.info("Usando directorio default para mover archivos procesados: "+dirMoveProcessed);
					} catch (InvalidDataException ex) {
						exception.addError("defaultDelProcessed", "No se pudo crear un directorio en la ruta por default para mover los archivos procesados " + ex.getMessage());
					}					
					
				}
			}
		}
				
		setNotifyError(Boolean.valueOf(elWatch.getAttributeValue(Attribute.notifyError.name())));
		
		
		/* Carga configuración de la notificación */
		loadNotificaSeries(elWatch);
		
		// Throwing only after every check lets the caller see all problems together, and it
		// guarantees logInformationConfig runs only when dirUploads and fileExtension were loaded.
		if (exception.getAllErrors().size() > 0){
			throw exception;
		}
		
		logInformationConfig();
	}
	
	private void logInformationConfig(){
		String strDir = dirUploads.toString();
		log.info(String.format("Usando directorio \"%s\" para monitoreo de archivos cada %d segundos.", strDir, this.getInterval()));
		log.info(fileExtension.length() == 0 ? "Se tomarán en cuenta todos los archivos." : "Se buscarán archivos con extensión: " +fileExtension);
		Integer delayToSend = this.getDelayToSend();
		log.info(String.format("Se hará una espera de %d segundos para enviar el archivo luego de detectar cambios.", delayToSend));
		
		File dirToMove = dirMoveProcessed;
		// File.equals compares paths, so only a target given exactly as "." counts as "do not
		// move".
		File noMove = new File(".");
		if (delProcessed){
			log.info("Se eliminarán los archivos conector correctamente procesados.");
		}else if (dirToMove == null || noMove.equals(dirToMove) ){
			log.info("No se eliminarán ni moverán los archivos conector que hayan sido correctamente procesados");
		}else{
			log.info("Se moverán los archivos conector que hayan sido correctamente procesados a " + dirToMove);	
		}
		
	}
	/**
	 * Prefers a split child element and otherwise falls back to attributes on the watch element
	 * itself, throwing when neither is present; in the fallback the folio and serie positions keep
	 * their current values.
	 */
	private void loadSplitConfig(Element elWatch) throws InvalidDataException{
		
		Element elSplit = elWatch.getChild(Child.split.name());
		String localSplitDir;
		String localEncoding;
		
		if (elSplit != null){
			splitFiles = Boolean.valueOf(elSplit.getAttributeValue(Attribute.splitFiles.name()));
			localSplitDir = elSplit.getAttributeValue(Attribute.splitDir.name());
			// An absent encoding attribute becomes "UTF-8", so the charset lookup below never
			// receives null.
			localEncoding = elSplit.getAttributeValue(Attribute.encoding.name(), "UTF-8");
			idxFolio = getInt(Attribute.folio, elSplit, 1);
			idxSerie = getInt(Attribute.serie, elSplit, 2);
		}else{
			
			org.jdom.Attribute attrSplitFiles = elWatch.getAttribute(Attribute.splitFiles.name());
			
			if(attrSplitFiles == null){
				throw new InvalidDataException("No se encontró el elemento "+ Child.split.name() + " ni atributo "+ Attribute.splitFiles);
			}
			
			splitFiles = Boolean.valueOf(elWatch.getAttributeValue(Attribute.splitFiles.name()));
			localSplitDir = elWatch.getAttributeValue(Attribute.splitDir.name());
			localEncoding = elWatch.getAttributeValue(Attribute.encoding.name(), "UTF-8");
			
		}
		// An illegal or unsupported charset name falls back to the platform default instead of
		// failing the load.
		try{
			encoding = Charset.forName(localEncoding);
		}catch(IllegalCharsetNameException e){
			encoding = Charset.defaultCharset();
			log.debug("El nombre"+localEncoding + " no pertenece a un encoding válido, se usará "+encoding.name());
		}catch(UnsupportedCharsetException e){
			encoding = Charset.defaultCharset();
			log.debug("El nombre"+localEncoding + " no pertenece a un encoding válido, se usará "+encoding.name());
		}
		
		
		if (localSplitDir == null || localSplitDir.length() == 0){
			if (dirUploads == null){
				throw new InvalidDataException("No se encontró el directorio de monitoreo para obtener el "+ Attribute.splitDir);
			}
			// For example, a watched directory /data/in gives /data/in-split.
			String splitDirName = dirUploads.getName()+"-split";
			splitDir = new File(dirUploads.getParent(), splitDirName);
		}else{
			splitDir = new File(localSplitDir);
		}
		
		
		
		String errorMsg = "No se pudo crear el directorio ";
		// mkdir creates only the last path level; if it fails or is denied, splitting is switched
		// off instead of raising an error.
		if (splitFiles && !splitDir.isDirectory()){
			try{
				boolean dirCreated = splitDir.mkdir();
				if (!dirCreated){
					log.warn(errorMsg + splitDir.getAbsolutePath());
					splitFiles = false;
				}				
			}catch(SecurityException e){
				log.warn(errorMsg + splitDir.getAbsolutePath(), e);
				splitFiles = false;
			}
		}

	}
	
	@Override
	public void actionsAfterProcessed(boolean successfulProcessing, String dataSource) {
		
		log.debug("Instrucciones después de procesado el archivo.");
		File file = null;
		try{
		// dataSource is treated as a name relative to the watched directory.
		file = new File(dirUploads, dataSource);
		file.exists();
		}catch(Exception e){
			log.warn("Error al tomar acción sobre el archivo procesado "+ dataSource, e);
			return;
		}
		
		ClientApp application = ERPClientApp.getApplication().clientController;
		if (successfulProcessing){
			String mensaje;
			File processedDir = dirMoveProcessed;
			String msg ="El archivo se proceso sin errores";
			if (delProcessed){
				application.addToMainLog(msg + ", se borrará el archivo: " + "\""+ file.getName() + "\"");
				if (file.delete()){
					application.addToMainLog("Se eliminó el archivo: " + "\"" + file.getName() + "\" ");
				}else{
					application.addToMainLog("El archivo: " + "\"" + file.getName() + "\" no pudo ser eliminado");
				}
				return;
			}
			
			// Matches a target whose last name part is ".", which is how new File(".") reports its
			// name.
			if (processedDir == null || ".".equals(processedDir.getName())){
				application.addToMainLog(msg+ ": " + "\"" + file.getName() + "\"");
				return;
			}
			application.addToMainLog(msg+ ",  se moverá el archivo: " + "\"" + file.getName() + "\"");
			try {
				mensaje = "Se movió el archivo: " + "\""+ file.getName() + "\" al dir " + processedDir;
				// A false return and an IOException both end up in the main log, the exception
				// also with its message.
				boolean response = ERPFileUtils.moveFile(file, processedDir);
				if (!response){
					mensaje = "El archivo: " + "\""+ file.getName() + "\" no pudo ser movido al diorectorio "  + processedDir;
				}				
				application.addToMainLog(mensaje);
			} catch (IOException e) {
				application.addToMainLog("ERROR - No se pudo mover el archivo procesado: " + "\"" + file.getName() + "\" a al dir"+ processedDir + " | " + e.getMessage());
				log.debug("Error al mover archivo", e);
			}
		}
	}
	
	@Override
	public Element serialize(){
		Element watch = new Element("watch");
		watch.setAttribute(Attribute.directory.name(), dirUploads.getAbsolutePath());		
		watch.setAttribute(Attribute.interval.name(), Integer.toString(this.getInterval()));
		watch.setAttribute(Attribute.delayToSend.name(), Integer.toString(getDelayToSend()));		
		watch.setAttribute(Attribute.fileExtension.name(), fileExtension);
		watch.setAttribute(Attribute.recursive.name(), Boolean.toString(recursive));
		watch.setAttribute(Attribute.sendThreads.name(), Integer.toString(getMaxEnvios()));	
		watch.setAttribute(Attribute.notifyError.name(), Boolean.toString(isNotifyError()));

		boolean delete = delProcessed;
		
		watch.setAttribute(Attribute.delProcessed.name(), Boolean.toString(delete));

		// processedDir is omitted when files are deleted, matching loadConfig, which ignores it in
		// that case.
		if (!delete && dirMoveProcessed != null){
			watch.setAttribute(Attribute.processedDir.name(), dirMoveProcessed.getAbsolutePath());
		}
		
		Element split = new Element(Child.split.name());
		
		split.setAttribute(Attribute.splitFiles.name(),  Boolean.toString(splitFiles));
		
		if (splitDir != null){
			split.setAttribute(Attribute.splitDir.name(), splitDir.getAbsolutePath());
		}
		
		if (encoding != null){
			split.setAttribute(Attribute.encoding.name(), encoding.name());
		}
		if (splitGroup != null){
			split.setAttribute(Attribute.splitGroup.name(), Integer.toString(this.splitGroup));
		}
		split.setAttribute(Attribute.folio.name(), Integer.toString(this.idxFolio));
		split.setAttribute(Attribute.serie.name(), Integer.toString(this.idxSerie));
		
		
		watch.addContent(split);
		
		// Each address becomes its own notifica element; entries under the "DEFAULT" key carry no
		// serie attribute, and null keys are skipped.
		HashMap<String, ArrayList<String>> seriesNotifica = getSeriesNotifica();
		if (seriesNotifica != null ){
			for (String serie : seriesNotifica.keySet()) {
				if(serie == null ){
					continue;
				}
				if (serie.equals("DEFAULT")){
					ArrayList<String> correos = getSeriesNotifica().get(serie);
					for (String string : correos) {
						Element elNotifica = new Element("notifica");
						elNotifica.setAttribute("correo", string);
						watch.addContent(elNotifica);
					}
				}else{
					ArrayList<String> correos = getSeriesNotifica().get(serie);
					for (String string : correos) {
						Element elNotifica = new Element("notifica");
						elNotifica.setAttribute("serie", serie);
						elNotifica.setAttribute("correo", string);
						watch.addContent(elNotifica);
					}
				}
			}
		}

		
		return watch;
		
	}

	@Override
	public boolean start(MonitorConfig config){
		File dir = dirUploads;
		if (dirUploads == null){
			throw new IllegalArgumentException("No se ha especificado el directorio a escanear");
		}
		Integer interval = getInterval();
		Boolean recursive = Boolean.valueOf(this.recursive);
		String monitorID = config.getMonitorID();
		
		DirectoryWatcher currentWatcher = null;
		boolean started  = false;
		ClientApp application =  ERPClientApp.getApplication().clientController;
		
		try{
			if (dir.exists() && dir.isDirectory() && dir.canRead()){
				// the watcher reads the recursive flag from this config
				currentWatcher = new DirectoryWatcher(interval, monitorID, this);
				String fileExt = this.getFileExtension();
				currentWatcher.addListener(new ERPFileListener(config, fileExt, getMaxEnvios()));
				String msg = String.format("Iniciando el monitor %s con el dir:\"%s\" con un intervalo de \"%s\" segundos.", monitorID, dir, interval);
				application.addToMainLog(msg);
				if (splitFiles && splitDir != null){
					String msg2 = String.format("Iniciando el splitter %s en el dir:\"%s\" ", monitorID, splitDir);
					application.addToMainLog(msg2);
				}
				currentWatcher.start();
				started = true;
				// Stored only after start returns, so a failed start leaves any earlier watcher
				// reference untouched.
				this.myDirectoryWatcher = currentWatcher;
			}else{
				log.error(String.format("No existe el directorio:\"%s\" o no es un directorio válido o el usuario no cuenta con permisos de lectura", dir));
				application.addToMainLog(String.format("No existe el directorio:\"%s\" o no es un directorio válido o el usuario no cuenta con permisos de lectura", dir));
			}
																					
		}catch (IllegalArgumentException e){
			log.fatal("No se pudo iniciar el monitor", e);
			application.addToMainLog("Ocurrio un error grave, revise el log para mayor información");
		}
		return started;
	}

	@Override
	public void update() {					
		File newDir = this.dirUploads;
		File oldDir = new File(myDirectoryWatcher.getDirectory());
		String monitorID = this.myDirectoryWatcher.getMonitorID(); 
		ClientApp application =  ERPClientApp.getApplication().clientController;
		try {
			if ( !oldDir.getCanonicalPath().equals(newDir.getCanonicalPath()) ){
				myDirectoryWatcher.updateDirectory(newDir.getAbsolutePath());
				application.addToMainLog("Actualiado el directorio para el monitor '" + monitorID + "' nuevo dir: " + newDir.getAbsolutePath());
			}				
		} catch (IOException e) {
			log.debug("Error al intentar actualizar el directorio de monitoreo. "+ monitorID + " | "  +  e.getMessage());
		}
	}
	
	public File getDirToMove() {
		return dirMoveProcessed;
	}

	public File getSplitDir() {
		return splitDir;
	}

	public boolean isDelProcessed() {
		return delProcessed;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public File getWatcherDir() {
		return dirUploads;
	}

	public boolean isSplitFile() {
		return splitFiles;
	}

	public int getIdxFolio() {
		return idxFolio;
	}

	public int getIdxSerie() {
		return idxSerie;
	}

	public void setDelProcessed(boolean delProcessed) {
		this.delProcessed = delProcessed;
	}

	public void setDirMoveProcessed(File dirMoveProcessed) {
		this.dirMoveProcessed = dirMoveProcessed;
	}

	public void setDirUploads(File dirUploads) {
		this.dirUploads = dirUploads;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public Charset getEncoding() {
		return encoding;
	}
}
