package s.f.erp.remote.client.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.io.UnicodeInputStream;

import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.utils.ERPClientUtils;

/**
 * Waits until a file stops changing, then splits it into one temporary file per folio/serie key
 * and optionally moves the parts to dirTo.
 */
public class FileSplitter implements Callable<Collection<File>> {
	
	private String dirTo;
	
	/**
	 * Must be a single character: cleanLine removes exactly one char and the split escapes only
	 * one.
	 */
	private String separator = "|";
	private String fileToSplit;
	private Charset encoding = null;
	private BufferedReader reader = null;
	private boolean moveSpittedFiles = false;
	private HashMap<String,File> splittedFiles = null;
	private int assumedLenght = 0;
	private int maxLenghPerPart = 4096;
	private String monitorID = null;
	
	/**
	 * Output files use the platform line separator whatever the input used.
	 */
	String newLine = System.getProperty("line.separator");
	
	private int MANY_TRIES = 30;
	private Long period = 30L; private TimeUnit timeUnit = TimeUnit.SECONDS;
	
	private boolean mergedFilesSwitch = false;
	private String fileExt = ""; // ".txt"
	
	private Logger log = Logger.getLogger(getClass()); 

	private static boolean DEBUG = false;
	
	private int idxFolio = -1; private int idxSerie = -1;
	
	private final String TEMP_DIR = System.getProperty("java.io.tmpdir");
	private final Pattern CLEAN_FOLIO_SERIE_PATTERN = Pattern.compile("[^a-zA-Z0-9]");
	
	public FileSplitter(String fileToSplit, String dirTo, boolean moveSplittedFiles, Charset charsetName, String monitorID, 
			int idxFolio, int idxSerie) {
		this.dirTo = dirTo;
		this.fileToSplit = fileToSplit;
		// The extension keeps its dot, e.g. "pruebas.txt" gives ".txt". It stays "" when there is
		// no dot.
		int idx = fileToSplit.lastIndexOf(".");
		if (idx > -1) {
			this.fileExt = fileToSplit.substring(idx, fileToSplit.length());
		}		
		this.moveSpittedFiles = moveSplittedFiles;
		this.encoding = charsetName;		
		this.monitorID = monitorID;
		// A null charset falls back to UTF-8.
		if (this.encoding == null) {
			this.encoding = Charset.forName("UTF-8");
		}		
		// indexes are given 1-based
		this.idxFolio = idxFolio -1;
		// Example: with idxFolio 1 and idxSerie 2, the line "|26673|E|..." yields folio "26673"
		// and serie "E", because cleanLine has already dropped the leading separator.
		this.idxSerie = idxSerie -1;
		
		// Debug mode logs every 5 rounds and compares the file every 10 seconds.
		if (DEBUG) {
			MANY_TRIES = 5;
			period = 10L;
		}
	}
	
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();// log4j
        Logger.getRootLogger().setLevel(Level.DEBUG);
		
		int idxFolio = 2; int idxSerie = 3;
		
		String file = "/tmp/flocalusers/ftp_user@mail.example/upload-split/pruebas.txt";
		String dirTo = "/tmp/flocalusers/ftp_user@mail.example/upload";
		
		FileSplitter fs = new FileSplitter(file, dirTo, true, Charset.forName("UTF-8"), "MonitorArchivos1", idxFolio, idxSerie);
		fs.breakFileByFolioSerie();		
				
	}
	
	
		
	private Collection<File> breakFileByFolioSerie() throws IOException {
				
		splittedFiles = new HashMap<String, File>();
		OutputStreamWriter localWriter = null;
		
		try {			
			
			FileInputStream fis = new FileInputStream(fileToSplit);
			// skipBOM=true keeps a leading byte-order mark out of the first field.
			UnicodeInputStream inputStream = new UnicodeInputStream(fis, true);			
			InputStreamReader inputReader = new InputStreamReader(inputStream, encoding);
			reader = new BufferedReader(inputReader);
						
			String line;
			String cFolio; // current/son Folio
			String cSerie; // current serie
			
			String gFolio = "NotValid_Global_Folio"; // global folio
			String gSerie = "NotValid_Global_Serie"; // global serie			
			
			File temp = null; FileOutputStream fos = null;
			
			// When ready() reports false nothing is read and an empty collection is returned,
			// which call() logs as a failed split.
			if (reader.ready()) {
				while ((line = reader.readLine()) != null) {
					String cleanLine = cleanLine(line); // healthing; the part gets the line as read
					if (cleanLine.length() == 0) { continue; } // skip empty
					
					// The separator is escaped because "|" is a regex metacharacter. String.split
					// also drops trailing empty fields, so an index past the last non-empty field
					// throws ArrayIndexOutOfBoundsException.
					String[] fields = cleanLine.split("\\" + separator); // just use it one
					// One short line aborts the whole split. Files already created for earlier
					// keys remain in the temp directory.
					if (fields == null || fields.length < 2) { throw new RuntimeException("El contenido del archivo no es válido, debe ser de la forma |CAMPO1|CAMPO2|...|..."); }
					cFolio = fields[idxFolio]; cSerie = fields[idxSerie]; // current values for this line of the file					
					
					// Non-alphanumerics are stripped because the key becomes part of a file name,
					// e.g. "A-12" becomes "A12".
					cFolio = CLEAN_FOLIO_SERIE_PATTERN.matcher(cFolio).replaceAll("");
					cSerie = CLEAN_FOLIO_SERIE_PATTERN.matcher(cSerie).replaceAll("");
					
					String key = cFolio.concat("_").concat(cSerie);
					
					// Only the previous line is compared. When a folio/serie returns after other
					// lines, the map hands back its existing file, so each distinct key ends in
					// exactly one file.
					if (gFolio.equals(cFolio) && gSerie.equals(cSerie)) {
						// just write into writer
						if (localWriter != null) {
							localWriter.write(line);
							localWriter.write(newLine);
						} else {
							log.fatal("Writer es null!? " + key);
						}						
					} else {
						// it's time flush previous file (close it)
						closeWriter(localWriter); // fos wil be closed automatically
						
						// create a temporary file for this folio/serie i don't have it
						temp = splittedFiles.get(key);
						if (temp == null) {
							File f = new File(fileToSplit);
							log.debug("Creando archivo temporal " + key);
							temp = createTempFile(key + "-split-" + f.getName() + "-" , fileExt);
							splittedFiles.put(key, temp);
							log.debug("Writing " + temp.getAbsolutePath());
						} else {
							log.debug("Agregando linea a archivo temporal existente '" + temp.getAbsolutePath() + "'");
						}						
						// append=true is required so that reopening a key's file adds to the lines
						// written earlier instead of replacing them.
						fos = new FileOutputStream(temp, true); // append=true
						localWriter = new OutputStreamWriter(fos, encoding);
						localWriter.write(line);
						localWriter.write(newLine);
						
						// update these values to the new current
						gFolio = cFolio;
						gSerie = cSerie;						
					} // end else (write/flush and create new local file/writer)
				} // end while iteraion through the lines from reader				
			} // end if reader is ready
		} finally {
			// The part being written is closed on every way out, so its buffered lines reach the file.
			closeWriter(localWriter);
			try {
				// Close errors are printed, not rethrown.
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return splittedFiles.values();
	}
	
	
	
	private void closeWriter(OutputStreamWriter w) {
		if (w != null) {
			try {
				w.close();
			} catch (IOException e) {
				log.debug("Error al cerrar StreamWriter", e);
			}
		}
	}
	
	private void closeReader(BufferedReader in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {				
				log.debug("Error al cerrar BufferedReader", e);
			}
		}
	}
	
	
	/**
	 * A null line becomes "", which the caller skips. Only one leading separator is removed, and a
	 * trailing one is left for split to drop.
	 */
	private String cleanLine(String line) {
		String result = "";
		if (line == null) {
			return result; // skip
		}
		if (line.startsWith(separator)) {
			// remove first character
			result = line.substring(1);
		} else {
			result = line;
		}
		return result;
	}

	
	private void breakFileBySize() {	
		
		BufferedWriter tempFileWriter = null;
		
		try {
			
			FileReader fileToReadFrom = new FileReader(fileToSplit);
			reader = new BufferedReader(fileToReadFrom);
			String line;			
			
			int part = 1;
			String fileName = "-split-" + part;
			File tempFile =  File.createTempFile(fileName, fileExt);
			tempFileWriter = new BufferedWriter(new FileWriter(tempFile));
			if (reader.ready()) {
				while ((line = reader.readLine()) != null) {
					// Each char is counted as 2 bytes, so 4096 means about 2048 chars. With
					// 1000-char lines the third line reaches 6000 and opens part 2, and the count
					// restarts at 0 without that line's length.
					assumedLenght += line.length() * 2; // 16bits per character;
					if (assumedLenght >= maxLenghPerPart) {
						tempFileWriter.close();
						assumedLenght = 0;					
						// create a part
						++part;
						fileName = "splitpart" + part + ".temp";
						tempFile =  File.createTempFile(fileName, fileExt);
						tempFileWriter = new BufferedWriter(new FileWriter(tempFile));
						log.debug("Writing to " + tempFile.getAbsolutePath());
						tempFileWriter.write(line); tempFileWriter.newLine();
					} else {
						log.debug("Writing to " + tempFile.getAbsolutePath());
						tempFileWriter.write(line); tempFileWriter.newLine();
					}					
				}
			}			

		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				tempFileWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
	}
	
	/**
	 * Splits the file into files of the given number of comprobantes, each one
	 * identified by the first two fields of its lines.
	 * 
	 * @param breakGroup comprobantes per created file
	 * @param fileToSplit path of the file to split
	 * @return the created files
	 * @throws IOException
	 */
	public List<File> breakByGroups(int breakGroup, String fileToSplit) throws IOException {
		ArrayList<File> createdFiles = new ArrayList<File>();

		try {
			File file = new File(fileToSplit);
			String splitFileName = file.getName();
			
			FileInputStream fis = new FileInputStream(file);
			UnicodeInputStream inputStream = new UnicodeInputStream(fis, true);			
			InputStreamReader inputReader = new InputStreamReader(inputStream, encoding);
			reader = new BufferedReader(inputReader);			
			
			String line;
			
			String cFolio; // current/son Folio
			String cSerie; // current serie
			
			String gFolio = "NotValid_Global_Folio"; // global folio
			String gSerie = "NotValid_Global_Serie"; // global serie	
			
			int comprobantesCount = 0;
			
			OutputStreamWriter localWriter = null; // gets mutated on iterations
			
			File temp = null; FileOutputStream fos = null;
			
			int groupCount = 1;
			if (reader.ready()) {
				while ((line = reader.readLine()) != null) {
					line = cleanLine(line); // healthing
					if (line.length() == 0) { continue; } // skip empty
					String[] fields = line.split("\\" + separator); // just use it one
					// Lines with fewer than two fields are skipped silently here, while
					// breakFileByFolioSerie throws on them.
					if (fields != null && fields.length >= 2) {
						// The first file is created lazily, so input without any valid line
						// creates no file.
						if (temp == null) {
							/*
							 * Start something. when the are breaking by group number is always necessary
							 * to create the first temp file.
							 */
							// this need to be created once the first line is for sure valid 
							String tempFileName = String.format("group-%s-%s-%s", breakGroup, groupCount, splitFileName);
							// Group files go to dirTo, not to the system temp directory.
							temp = File.createTempFile(tempFileName, fileExt, new File(dirTo));
							createdFiles.add(temp);
							// append=true writtes at the end of the file
							fos = new FileOutputStream(temp, true);
							localWriter = new OutputStreamWriter(fos, encoding);
						}
						// This method always uses the first two fields, not idxFolio/idxSerie.
						cFolio = fields[0]; 
						cSerie = fields[1]; // current values for this line of the file
						
						if (!gFolio.equals(cFolio) || !gSerie.equals(cSerie)) {
							comprobantesCount++; // count comprobantes always at just 1 comprobante per time
						}
						
						// With breakGroup 50 each file gets 50 pairs, because the pair that
						// reaches 51 opens the next file and restarts the count at 1. Further
						// lines of the same pair stay in the current file.
						if (comprobantesCount <= breakGroup) {
							// just write into writer
							if (localWriter != null) {
								localWriter.write(line); localWriter.write(newLine);
							} else {
								System.err.println("Writer is null=?!?!?!");
							}							
						} else {
							// close previous
							closeWriter(localWriter);
							
							// then create a new one file
							String tempFileName = String.format("group-%s-%s-%s", breakGroup, groupCount, splitFileName);
							temp = File.createTempFile(tempFileName, fileExt, new File(dirTo));
							createdFiles.add(temp);							
							// append=true writtes at the end of the file
							fos = new FileOutputStream(temp, true);
							localWriter = new OutputStreamWriter(fos, encoding);
							localWriter.write(line); localWriter.write(newLine);
							// after write the line into a new file then reset the comprobantes count
							comprobantesCount = 1;
						}						
						
						// update these values to the new current
						gFolio = cFolio;
						gSerie = cSerie;
					}										
				} // end while iteraion through the lines from reader				
				closeWriter(localWriter);
			} // end if reader is ready ()
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return createdFiles;
	}
	
	
	@Override
	public Collection<File> call() throws IOException {
		
		Collection<File> resultFiles = null;
		
		boolean splitFile = false;
		// Starting value never matches a real checksum, so the file is split only
		// after two consecutive reads give the same content
		String globalSha1 = "NotValidSha1";
		int triesCount = 0;
		try {
						
			log.info("Se va a partir el archivo " + fileToSplit + " en cuanto se deje de escribir en el.");

			// There is no upper limit. The loop runs for as long as the content keeps changing
			// between reads.
			while (!splitFile) {
				
				// The whole file is loaded into memory on every round to compute its checksum.
				byte[] content = FileUtils.readFileToByteArray(new File(fileToSplit));
				
				String localSha1 = ERPClientUtils.getSha1Sum(content);
													
				if (globalSha1.equals(localSha1)) {
					splitFile = true;
				} else {
					globalSha1 = localSha1;
				}
				
				// The sleep also runs after a match, which adds one extra period before splitting.
				// An interruption is logged and ends the task.
				try {
					Thread.sleep(timeUnit.toMillis(period));
				} catch (InterruptedException e) {
					log.fatal("Se interrumpió el proceso de partido de archivos.");
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Se interrumpió el proceso de partido de archivos.");
				}
				// With the defaults this logs every 30 rounds of 30 seconds, i.e. about every 15
				// minutes.
				if (triesCount > 0 && triesCount % MANY_TRIES == 0) {
					log.info("Se han hecho " + triesCount + " pruebas para determinar que el archivo "  + fileToSplit + " ya no ha cambiado, sin embargo, el contenido sigue cambiando, no se puede procesar todavía.");
				}
				++triesCount;
			}
			
			resultFiles = breakFileByFolioSerie();
			
			if (resultFiles.isEmpty()) {
				String msg = new StringBuilder()
					.append("El archivo ")
					.append(fileToSplit)
					.append(" no se pudo dividir, ")
					.append("porfavor verificar que el encoding configurado sea correcto y/o que el archivo tenga información")
					.toString();
				
				ERPClientApp.getApplication().clientController.addToMainLog(msg);
			} else {			
				String msg = "Se dividió el archivo " + fileToSplit + " en " + resultFiles.size() + " partes.";
				ERPClientApp.getApplication().clientController.addToMainLog(msg);
			}
			
						
			// Files are moved only when at least one part exists and moving was requested.
			if (resultFiles.size() > 0 && moveSpittedFiles) {
				// move files now
				ERPFilesMover mover = new ERPFilesMover(monitorID, fileToSplit);
				mover.moveFiles(resultFiles, new File(dirTo), true);
			}
			
			return resultFiles;
			
		} catch (IOException e) {
			throw e;
		}
	}
	
	
	/**
	 * Creates a new empty file in the system temporary directory, named from the
	 * prefix, the current time and the suffix, retrying while the name already exists.
	 * 
	 * @param prefix start of the file name
	 * @param sufix end of the file name
	 * @return the created file
	 * @throws IOException if the file could not be created
	 */	
	private File createTempFile(String prefix, String sufix) throws IOException {
		File f = null;
		// Names made in the same millisecond would collide, so this loops until the time-based
		// name is unused.
		do {
			String time = Long.toString(System.currentTimeMillis());
			String name = prefix.concat(time).concat(sufix);
			f = new File(TEMP_DIR, name);
			System.out.println(f);
		} while (f.exists());
		
		// The exists check and createNewFile are separate steps. If the name is taken in between,
		// createNewFile returns false and an IOException is thrown instead of retrying.
		boolean created = f.createNewFile();
		if (!created) {
			throw new IOException("No fue posible crear el archivo " + f);
		}
		
		return f;
	}
	
	
	
	private ArrayList<File> doMergeFiles(File[] filesToMerge, int agruparCada) throws IOException {
		ArrayList<File> resultMergedFiles = new ArrayList<File>();		
		
		final String delimiter = this.newLine;
		
		StringBuilder sb = new StringBuilder();
		String item;
		int filesReaded = 0;
		int mergedGroupIdx = 0;

		try {
			BufferedReader localReader = null;
			for (int idx = 0; idx < filesToMerge.length; ++idx) {
				
				File file = filesToMerge[idx];			
				
				FileInputStream fis = new FileInputStream(file);
				UnicodeInputStream inputStream = null;
				InputStreamReader inputReader = null;
				localReader = null;				
				
				try {
					inputStream = new UnicodeInputStream(fis, true);			
					inputReader = new InputStreamReader(inputStream, encoding);
					localReader = new BufferedReader(inputReader);
					if (localReader.ready()) {
						while ((item = localReader.readLine()) != null) {
							// Every line is followed by the delimiter, so the merged file ends
							// with one extra newline from the write after the buffer.
							sb.append(item).append(delimiter);
						}
					}
				} catch (Exception e) {
					// A read error is only printed, and whatever was read from that file is still
					// merged.
					e.printStackTrace();
				} finally {
					closeReader(localReader);
				}
				filesReaded++;
				
				// filesReaded counts the current file before it is checked. With agruparCada 50
				// every merged file holds 50 files. The last
				// group is always written when the final file is reached, and an empty array
				// produces no files.
				if (filesReaded >= agruparCada || (idx + 1) >= filesToMerge.length) {
					OutputStreamWriter localWriter = null;
					// verify the filesReaded and create a merge group.
					try {
						// append=true writtes at the end of the file
						File temp = File.createTempFile("merged-" + agruparCada + "-" 
							+ "group-" + mergedGroupIdx + "-", fileExt, new File(dirTo));
						
						FileOutputStream fos = new FileOutputStream(temp, true);
						localWriter = new OutputStreamWriter(fos, encoding);
						
						localWriter.write(sb.toString());
						localWriter.write(newLine);
						
						mergedGroupIdx++;
						resultMergedFiles.add(temp);						
						// The buffer is reset only after a successful write. A failed group is
						// carried into the next one.
						sb = new StringBuilder();
						filesReaded = 0;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						closeWriter(localWriter);
					}
				}					
				System.out.println("filesReaded = " + filesReaded + " fileslength " + filesToMerge.length);
			} // end files looop			
					
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return resultMergedFiles;		
	}
	
	
	
	private static void testFullFuncionalitySplitter(FileSplitter fs, File file) throws IOException, InterruptedException, ExecutionException {
		
		Thread testThread = getWriterTestThread(file);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(testThread);
		
		ScheduledExecutorService splitExecutor = Executors.newScheduledThreadPool(1);
		
		// The splitter starts 2 seconds after the writer, so it sees the file while it is still
		// growing.
		ScheduledFuture splitTask = splitExecutor.schedule(fs, 2L, TimeUnit.SECONDS);
		
		Object o = splitTask.get();
		System.out.println("result " + o.getClass());
		
		
	}
	
	private static void testBreakByGroups(FileSplitter splitter, File file) throws IOException {
		List<File> results = splitter.breakByGroups(50, file.getAbsolutePath());
		for (Iterator<File> iterator = results.iterator(); iterator.hasNext();) {
			File file2 = iterator.next();
			System.out.println(file2.getAbsolutePath());
		}
		
	}
	
	private static void testMergeFiles(FileSplitter splitter, File[] files) throws IOException {
		ArrayList<File> resultFiles = splitter.doMergeFiles(files, 50);
		System.out.println("ResultFiles: ");
		for (Iterator iterator = resultFiles.iterator(); iterator.hasNext();) {
			File file = (File) iterator.next();
			System.out.println(file.getAbsolutePath());			
		}		
	}
	
	
	// test
	private static Thread getWriterTestThread(File targetFile) {
		
		final File fileToSplit = targetFile;
		
		Thread writerThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				int max = 4;
				int count = 0;
				do {
					try {
						FileWriter writer = new FileWriter(fileToSplit, true);
						BufferedWriter bw = new BufferedWriter(writer);
						System.out.println("Escribiendo contenido en el archivo " + fileToSplit);
						
						// remember this is globalFOlio|globalSerie pair
						bw.write("|26673|E|EMPRESA|XAXX010101000|MEXICO|JALISCO|GUADALAJARA|GUADALAJARA|INDUSTRIA_NAVIERA|24||EL_COLLI|44350|20140307:09:59:44|PIEZA|1|39.89|Concepto10|16|TRUE|||||COLOR BLANCO|PESOS|MXP|1|PAGO_EN_UNA_SOLA_EXHIBICION|CONTADO|EFECTIVO||||||||user@mail.example|");
						bw.newLine();
						bw.write("|26674|E|EMPRESA|XAXX010101000|MEXICO|JALISCO|GUADALAJARA|GUADALAJARA|INDUSTRIA_NAVIERA|24||EL_COLLI|44350|20140307:09:59:44|PIEZA|1|9.14|Concepto1|16|TRUE|||||COLOR BLANCO|PESOS|MXP|1|PAGO_EN_UNA_SOLA_EXHIBICION|CONTADO|EFECTIVO||||||||user@mail.example|");
						bw.newLine();						
						bw.close();
						
						Long milis = 20 * 1000L;
						System.out.println("Waiting " + milis);
						
						Thread.sleep(milis);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while ((count++) <= max);
				System.out.println("Thread finished");
			}
		});
		return writerThread;
	}
	
	
	
	
}
