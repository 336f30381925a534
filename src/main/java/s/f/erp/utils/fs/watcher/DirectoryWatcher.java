package s.f.erp.utils.fs.watcher;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.DirectoryWatcherConfig;
import s.f.erp.remote.client.file.FileSplitter;

/**
 * Clase que permite monitorear un directorio. Si se crea, modifica o borra un
 * archivo dentro del directorio, la clase lo detecta y hace las llamadas a los
 * métodos apropiados para avisar sobre el cambio.
 */
public class DirectoryWatcher extends AbstractResourceWatcher {

	/** Lista de archivos que se encuentran actualmente en el directorio */
	private Map currentFiles = new HashMap();

	/** Lista de archivos que se encuentran actualmente en el directorio SPLIT */
	private Map currentSplitFiles = new HashMap();

	/** Lista de archivos que se encontraban anteriormente en el directorio SPLIT */
	private Map prevSplitFiles = new HashMap();

	/** Ejecutor de tareas para dividir archivos */
	private ScheduledExecutorService splitterExecutor = Executors
			.newScheduledThreadPool(5);

	/** Ruta completa del directorio a monitorear */
	private String directory;

	/** Directorio SPLIT a monitorear */
	private File splitDir = null;

	/** Lista de archivos que se encontraban en el directorio anteriormente */
	private Map prevFiles = new HashMap();

	Logger logger = Logger.getLogger(DirectoryWatcher.class);

	private String monitorID = null;

	private boolean recursive = false;

	/** Indica si los archivos del directorio SPLIT deben dividirse */
	private boolean splitFiles = false;
	
    private boolean executeOnce = false;
    
    private Charset encoding = null;
    
	private DirectoryWatcherConfig watcherConfig = null;
	
	
	/**
	 * Constructor del objeto
	 *
	 * @param intervalSeconds Intervalo en segundos entre cada revisión
	 * @param monitorID Identificador del monitor
	 * @param config Configuración del monitor, incluye el directorio a monitorear
	 * @throws java.lang.IllegalArgumentException La ruta especificada no corresponde a
	 * una valida de un directorio
	 */
	public DirectoryWatcher(int intervalSeconds, String monitorID, DirectoryWatcherConfig config)
			throws IllegalArgumentException {
		super(intervalSeconds, "MonitorID:" + monitorID);		
		this.monitorID = monitorID;
		this.splitFiles = config.isSplitFile();
		this.splitDir = config.getSplitDir();
		this.encoding = config.getEncoding();
		this.recursive = config.isRecursive();
		this.watcherConfig = config;
	       
		File theDirectory = config.getWatcherDir();		
		if (theDirectory == null) {
			throw new IllegalArgumentException("No se ha especificado el directorio a monitorear");
		}
		if ((theDirectory != null) && !theDirectory.isDirectory()) {
			String message = "The path " + theDirectory.getAbsolutePath()
					+ " does not represent a valid directory.";
			throw new IllegalArgumentException(message);
		}
		this.directory = theDirectory.getAbsolutePath();
	}


	/** 
	 * Obtiene los archivos registrados para la carpeta vigilada
	 * por este monitor
	 */
	private Map getCurrentFiles() {
		return CONFIG.getCurrentFiles(this.monitorID);
	}


	/** 
	 * Obtiene los archivos registrados para la carpeta SPLIT
	 * de este monitor
	 */
	private Map getCurrentSplitFiles() {
		return CONFIG.getCurrentSplitFiles(this.monitorID);
	}


    /**
     * Changing the path makes the next interval report every old path as deleted and every new one
     * as added, because both maps are keyed by absolute path.
     */
    public void updateDirectory(String directory) {
    	String msg = "%s Cambiando la ruta de monitoreo, anterior: \"%s\" nueva:\"%s\"";
    	logger.info( String.format(msg, this.monitorID, this.directory, directory));
		this.directory = directory;
	}

    public String getDirectory() {
		return directory;
	}

    
    /**
	 * Inicia el monitoreo del directorio. Antes de empezar el monitoreo se
	 * cargan los archivos registrados para este monitor
	 */
	@Override
	public void start() {
		// Load the files already recorded for this monitor before the first interval, so files
		// whose timestamps match the record are not reported as added again.
		currentFiles = getCurrentFiles();
		currentSplitFiles = getCurrentSplitFiles();
		if (splitterExecutor.isShutdown()) {
			splitterExecutor = Executors.newScheduledThreadPool(5);
		}
		super.start();		
    	logger.debug("Monitoreo del directorio: "+ this.directory + " iniciado");
		
		File theDirectory = new File(directory);
		monitoringStarted(theDirectory);
	}

	/**
	 * Detiene el monitoreo del directorio.
	 */
	@Override
	public void stop() {
		super.stop();
		splitterExecutor.shutdown();

		File theDirectory = new File(directory);
		monitoringStopped(theDirectory);
	}

	/**
	 * Obtiene una "fotografía" del actual directorio. Antes de tomar la
	 * siguiente, se guarda el actual listado de archivos en una lista aparte
	 * para saber qué archivos fueron agregados, cambiados o eliminados
	 */
	private void takeSnapshot() {
		// Se limpia la lista de archivos anteriores y se copia para esta el
		// último listado que se tomó
		prevFiles.clear();
		// Order matters: prevFiles must take the last listing before currentFiles is replaced, or
		// every file would look new on each interval.
		prevFiles.putAll(currentFiles);

		currentFiles.clear();

		File theDirectory = new File(directory);
		// The directory is read again on every interval, so a path set through updateDirectory
		// takes effect at the next snapshot.
		currentFiles = getFiles(theDirectory);

		// Si existe directorio de archivos SPLIT, actualizar su lista
		if (this.splitFiles) {
			prevSplitFiles.clear();
			prevSplitFiles.putAll(currentSplitFiles);
			currentSplitFiles.clear();
			// If splitDir is null, getFiles returns an empty map, so nothing is split even when
			// splitFiles is true.
			currentSplitFiles = getFiles(this.splitDir);
		}
	}

	/**
	 * Regresa un map con los archivos que se encuentran en el forlder: path que viene como parametro
	 */
	private Map getFiles(File path) {
		Map response = new HashMap();
		// A null path gives an empty map instead of failing.
		if (path == null) {
			return response;
		}

		// listFiles returns null when the path is not a directory or cannot be read; the loop
		// condition then yields an empty map.
		File[] children = path.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			File file = children[i];
			// With recursive on, subdirectory contents are flattened into the same map by absolute
			// path. With it off, a subdirectory is listed as an entry with its own lastModified.
			if (file.isDirectory() && recursive) {
				response.putAll(getFiles(file));
			} else {
				response.put(file.getAbsolutePath(),
						new Long(file.lastModified()));
			}
		}
		return response;
	}

    /**
     * Hace que la aplicación termine cuando ya no queden archivos en el directorio
     */
    public void executeOnce() {
        this.executeOnce = true;
    }
    
    
	/**
	 * Toma una "fotografía" del directorio y la compara con la anterior para
	 * detectar cambios en el interior del directorio
	 */
	@Override
	protected void doInterval() {
		// The snapshot must come first; the added, changed and deleted checks compare the two maps
		// it produces.
		takeSnapshot();
		processNewOrChangedFiles();
		processPrevFiles();

		//Realizar busqueda con Splitter, pero no cambiar el flow principal del programa
		if (this.splitFiles) {
	    	processFilesToSplit(); 
		}
		// This ends the whole JVM once the watched directory lists no files and no split is
		// pending, after that interval's events have been dispatched.
		if (this.currentFiles.isEmpty() && this.executeOnce && !hasPendingSplits()) {
			System.exit(0);
		}
		insertLogBlank();
	}

	/** Indica si hay tareas de división programadas o en ejecución */
	private boolean hasPendingSplits() {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) this.splitterExecutor;
		return executor.getCompletedTaskCount() < executor.getTaskCount();
	}

	/**Busca los elementos para que sean despachados en nuevos hilos */
	private void processNewOrChangedFiles() {
		// Only check files in the curren directory
		for (Iterator currentIt = currentFiles.keySet().iterator(); currentIt
				.hasNext();) {
			String fileName = (String) currentIt.next();
			Long lastModified = (Long) currentFiles.get(fileName);

			// If it doesn't exist in the previous files map, this is a new file
			if (!prevFiles.containsKey(fileName)) {
				resourceAdded(new File(fileName));
			} else {
				// The file has changed
				if (prevFiles.containsKey(fileName)) {
					Long prevModified = (Long) prevFiles.get(fileName);
					// The old and the new modified dates are not the same, so
					// the file has changed
					if (prevModified.compareTo(lastModified) != 0) {
						resourceChanged(new File(fileName));
					}
				}
			}
		}
	}

	private void processPrevFiles() {
		// Only check files in the previous files map
		for (Iterator prevIt = prevFiles.keySet().iterator(); prevIt.hasNext();) {
			String fileName = (String) prevIt.next();
			// If it doesn't exist in the current files map, the file has been
			// deleted
			if (!currentFiles.containsKey(fileName)) {
				resourceDeleted(new File(fileName));
			}
		}
	}

	
	/**
	 * Procesa los archivos del directorio SPLIT y los envía al thread
	 * executor que realiza el split de los archivos
	 *  
	 */
	private void processFilesToSplit() {
		// An empty or null extension becomes "", and endsWith("") is true, so every file in the
		// split directory passes this filter. Both sides are lowercased, so matching ignores case:
		// "txt" matches "A.TXT".
		String ext = StringUtils.stripToEmpty( this.watcherConfig.getFileExtension() ).toLowerCase();

		// Only check files in the current directory
		for (Iterator currentIt = currentSplitFiles.keySet().iterator(); currentIt.hasNext();) {
			String fileName = (String) currentIt.next();
			
			if (!fileName.toLowerCase().endsWith(ext)){
				continue;
			}
			
			boolean isSplitFile = true;

			Long lastModified = (Long) currentSplitFiles.get(fileName);
			
			boolean processFile = false;
			boolean newFile = false;

			// If it doesn't exist in the previous files map, this is a new file
			if( !prevSplitFiles.containsKey(fileName) ){
				processFile = true;
				newFile = true;
			}else
			// The file has changed
			if (prevSplitFiles.containsKey(fileName)) {
				
				Long prevModified = (Long) prevSplitFiles.get(fileName);
				
				// Si el archivo actual sigue siendo procesado se reemplaza el registro
				boolean isFileActiveInSplitter = CONFIG.isSplitFileActive(this.monitorID, fileName);				
				// This is checked before the timestamp, so a file the splitter still marks active
				// has its record updated but is never scheduled again, even if it was modified.
				if( isFileActiveInSplitter ){
					// Update
					CONFIG.updateOrInsertRecord( fileName, lastModified, this.monitorID , isSplitFile );
				}else
					// The old and the new modified dates are not the same, so	the file has changed
					if (prevModified.compareTo(lastModified) != 0) {
						processFile = true;
					}
			}
			
			if( processFile ){
	            // se genera el objeto que divide el archivo en partes
	            boolean moveFileParts = true;
	            FileSplitter fs = new FileSplitter(fileName, this.directory, moveFileParts, this.encoding, this.monitorID,
	            		this.watcherConfig.getIdxFolio(), this.watcherConfig.getIdxSerie());
	            
	            if( newFile ){
					// Insert to the SplitFileStatus
					CONFIG.doSplitFileInserts( fileName, lastModified, this.monitorID );
				}else {
					//Actualizar el lastmodified por si acaso 
					logger.debug("Mismo archivo, modificado");
					CONFIG.updateOrInsertRecord( fileName, lastModified, this.monitorID , isSplitFile );
				}
	            logger.debug("Poniendo el estado del archivo splitter a true, se está procesando "+fileName);
	            // The active flag is set before scheduling so the following intervals skip this
	            // file while the split is pending or running.
	            CONFIG.updateSplitFileStatus(fileName, this.monitorID, true);
				ERPClientApp.getApplication().addToMainLog("Se va a dividir el archivo "+ fileName + " en partes por FolioSerie.");
				
				// Schedule task to split the file
				this.splitterExecutor.schedule( fs, 5, TimeUnit.SECONDS);
			}
		}
	}


	private void insertLogBlank() {
	}


	public String getMonitorID() {
		return this.monitorID;
	}


	public static void main(String[] args) throws Exception {
	}
}
