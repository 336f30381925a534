/*
 * Sends one local invoice file to a remote SOAP service and retries on connection failures. The
 * file is read into memory once (at most 1 MiB), and then send() picks one of three service calls
 * according to the Modalidad. Each call builds its own stub and request, records errors in the
 * application's table and log, and turns connection faults into RemoteException. send() catches
 * that RemoteException and retries after a Fibonacci-based wait. The retry counter and the wait
 * index are fields, so send() is synchronized, and the wait index keeps growing across calls on
 * the same instance.
 */
package s.f.erp.remote.client.invoice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.Ambiente;
import s.f.erp.remote.client.config.Modalidad;
import s.f.erp.remote.client.file.ERPFileListener;
import s.f.erp.remote.client.logging.LoggingFilter;
import s.f.erp.ws.autofactura.AutoFacturaStub;
import s.f.erp.ws.cfdi.CFDIStub;
import s.f.erp.ws.timbrado.TimbradoStub;
import s.f.util.InvalidDataException;

public class ERPFileSender extends Thread {
	private ClientApp application = null;
	private ERPFileListener listener = null;
	private String userName = null;
	private String password = null;
	private File file = null;
	private Integer delay = 0;
	private Modalidad action = null;
	private Ambiente environment = null;
	private String monitorID = null;
	private int retries = 0;
	private int maxRetries = 5;
	private int incrValue = 5;

	Logger logger = Logger.getLogger(ERPFileSender.class);

	/**
	 * The thread name combines the monitor ID and the file name. A null delay leaves the field at
	 * its default of 0.
	 */
	public ERPFileSender(ClientApp app, ERPFileListener listener, String userName, String password, File file, Integer delay, Modalidad action, Ambiente environmment, String monitorID) {
		super(monitorID + "-ERPSender-" + file.getName());
		this.monitorID = monitorID;
		this.application = app;
		this.listener = listener;
		this.userName = userName;
		this.password = password;
		this.file = file;
		this.action = action;
		this.environment = environmment;
		if (delay != null) {
			this.delay = delay;
		}
	}

	@Override
	public void run() {
	}

	/**
	 * available() is taken as the file size. Anything over 1048576 bytes is rejected before the
	 * buffer is allocated. A missing file reports its absolute path, while any other read error
	 * gets a generic message. The finally block closes the stream quietly whether or not an error
	 * occurred.
	 */
	public byte[] getFileData(File iFile) throws InvalidDataException {
		byte[] fileContent = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(iFile);
			int avail = fis.available();
			if (avail > (1024 * 1024)) {
				fis.close();
				throw new InvalidDataException(String.format("[ERROR] Archivo demasiado grande: %s [%d bytes]",iFile.getName(),avail));
			}
			fileContent = new byte[avail];
			fis.read(fileContent);
			fis.close();
		} catch (FileNotFoundException e) {
			throw new InvalidDataException("[ERROR] Al tratar de enviar a procesar el archivo. No se encontró el archivo " + iFile.getAbsolutePath());
		} catch (IOException e) {
			throw new InvalidDataException("Error al leer el archivo");
		} finally {
			IOUtils.closeQuietly(fis);
		}

		return fileContent;
	}

	/**
	 * At most maxRetries (5) attempts are made. retries goes 1..5 after each failure, and the loop
	 * stops when it reaches 5, so the final failure is thrown as a RemoteException carrying the
	 * last cause. GENERAR and TIMBRAR build their requests from the constructor's credentials.
	 * Only AUTOFACTURA uses the userName and password parameters.
	 */
	public synchronized Object send(String userName, String password, File iFile, Modalidad action, Ambiente environment) throws InvalidDataException, RemoteException {
		Object response = null;
		retries = 0;
		// The file is read before the loop, so a size or read error ends the call at once and is
		// never retried.
		byte[] fileContent = getFileData(iFile);
		boolean doRetry = false;
		RemoteException re = null;
		
		do {
			try {
				// A null action makes this enum switch throw NullPointerException.
				switch (action) {
				case GENERAR:
					response = sendGenerar(iFile, fileContent, environment);
					doRetry = false;
					break;
				case TIMBRAR:
					response = sendTimbrar(iFile, fileContent, environment);
					doRetry = false;
					break;
				case AUTOFACTURA:
					response = sendAutofactura(userName, password, iFile, fileContent, environment);
					doRetry = false;
					break;
				default:
					throw new InvalidDataException("[ERROR] No se ha especificado un comportamiento válido para esta aplicación");
				}
				// The "ENVIADO" row is keyed by the constructor's file, not by iFile.
				application.addToMainTable(this.monitorID, this.file.getName(), "ENVIADO", "El archivo ha sido enviado, esperando respuesta...", new Date());

			} catch (RemoteException e) {
				re = e;
				doRetry = true;
				//Hubo error intentamos un retry
				retries++;
				Long time = getWaitTime();
				application.addToMainLog("Se reintentará envíar el archivo... " + this.file.getName());
				logger.info("Se reintentará envíar el archivo... en " + getStrTime(time) + " " + this.file.getName());
				try {
					Thread.sleep(time);
				} catch (InterruptedException ex) {
					// This restores the interrupt flag and leaves the loop with doRetry still
					// true, so the code below throws the max-retries RemoteException.
					Thread.currentThread().interrupt();
					break;
				} catch (Exception ex) {					
				}
			} catch (InvalidDataException e) {
				throw e;
			}
		} while (doRetry && retries < maxRetries);
		
		if(doRetry){
			throw new RemoteException("Se ha alcanzado el máximo número de reintentos. "+re.getMessage());
		}
		return response;
	}

	/**
	 * incrValue starts at 5 and is never reset by send(). The waits are therefore fib(5..9) = 5,
	 * 8, 13, 21 and 34 seconds, and a second send() on the same sender starts where the first one
	 * stopped.
	 */
	private long getWaitTime() {
		/**
		 * Obtenemos el valor del la serie de fibonacci * 1000 milisegundos segun
		 * el numero de retries,
		 */
		long wait = fib(incrValue++) * 1000;
		return wait;
	}

	/**
	 * This is plain recursion with no memoization, so the number of calls grows exponentially with
	 * n. Inputs below 2 are returned unchanged.
	 */
	public static int fib(int n) {
		if (n < 2) {
			return n;
		} else {
			return fib(n - 1) + fib(n - 2);
		}
	}

	/**
	 * Milliseconds become whole minutes plus leftover seconds. For example, 13000 gives "0mins
	 * 13secs" and 90000 gives "1mins 30secs".
	 */
	private static String getStrTime(long time) {
		time = time / 1000;
		long div = time / 60, secs = 0;
		if (div > 0) {
			secs = time % 60;
		} else {
			secs = time;
		}
		return div + "mins " + secs + "secs";
	}

	/**
	 * In production the URL uses https on the host the application is currently using. Any other
	 * environment uses the fixed testing endpoint.
	 */
	private CFDIStub.ImportarResponse sendGenerar(File iFile, byte[] fileContent, Ambiente environment) throws InvalidDataException, RemoteException {
		CFDIStub.ImportarResponse importarResponse = null;
		String inUseHost = ERPClientApp.getApplication().getUsingHost();
		try {
			String url = (environment == Ambiente.PRODUCCION) ? (new URL("https", inUseHost, "/ws/services/CFDI").toString()) : "http://testing.invoicing.example/ws/services/CFDI";
			logger.debug(url);
			CFDIStub stub = new CFDIStub(url);
			// This disables chunked transfer encoding on the Axis2 client options for this stub.
			stub._getServiceClient().getOptions().setProperty("__CHUNKED__", "false");

			CFDIStub.Importar imp = getCFDIImportar(iFile, fileContent);

			importarResponse = stub.importar(imp);
		} catch (RemoteException e) {
			application.addToMainTable(this.monitorID, iFile.getName(), "ERROR", "Error de conexión", new Date());
			application.addToMainLog("ERROR No se pudo establecer conexión con servidor, se reintentará enviar el archivo:" + this.file.getName());
			Throwable t = e.getCause();
			// A timeout and a refused connection get their own messages. Every other remote fault
			// falls through to the generic message.
			if (t instanceof ConnectTimeoutException) {
				throw new RemoteException("Se alcanzó el limite de tiempo para esperar respuesta del servidor.", e);
			} else if (t instanceof ConnectException) {
				throw new RemoteException("Conexión rechazada - Ocurrio un error mientras se intentaba establecer conexión con el servidor", e);
			}
			throw new RemoteException("No se pudo establecer conexión con el servidor para importar el archivo " + iFile.getName(), e);
		} catch (IOException e) {
			application.addToMainTable(this.monitorID, iFile.getName(), "ERROR", e.getMessage(),new Date());
			logger.error("IOException " + e.getMessage());
			logger.debug("IOException", e);
			throw new InvalidDataException("[ERROR] Ocurrió un error mientras se intentaba envíar el archivo " + this.file.getName());
		}
		return importarResponse;

	}

	private CFDIStub.Importar getCFDIImportar(File iFile, byte[] fileContent) throws InvalidDataException {
		CFDIStub.Importar imp = new CFDIStub.Importar();
		imp.setPassword(this.password);
		imp.setUsuario(this.userName);
		// The check ignores case, so "LOTE.ZIP" marks the payload as zipped.
		boolean zip = (iFile.getName().toLowerCase().endsWith(".zip"));
		imp.setZip(zip);
		DataSource ds = new ByteArrayDataSource(fileContent);
		imp.setArchivoConector(new DataHandler(ds));

		StringBuilder msg = new StringBuilder();
		msg.append("Creado objeto CFDIImportar");
		msg.append(" userName ").append(this.userName);
		// The password is masked in the debug line. Appending fileContent prints the array
		// reference, not its bytes.
		msg.append(" password ").append("****");
		msg.append(" fileContent ").append(fileContent);
		msg.append(" isZip ").append(zip);
		logger.debug(msg.toString());

		return imp;
	}

	/**
	 * Failures map the same way as in sendGenerar, with one difference.
	 */
	private TimbradoStub.CFDICertificacion sendTimbrar(File iFile, byte[] fileContent, Ambiente environment) throws InvalidDataException, RemoteException {
		TimbradoStub.CFDICertificacion response = null;
		String hostInUse = ERPClientApp.getApplication().getUsingHost();
		try {
			String url = (environment == Ambiente.PRODUCCION) ? (new URL("https", hostInUse, "/ws/services/Timbrado").toString()) : "http://testing.invoicing.example/ws/services/Timbrado";
			logger.debug(url);
			TimbradoStub stub = new TimbradoStub(url);
			stub._getServiceClient().getOptions().setProperty("__CHUNKED__", "false");

			TimbradoStub.Timbrar timObj = getTimbradoObj(fileContent);
			// get_return() unwraps the certification payload from the Timbrar response wrapper.
			response = stub.timbrar(timObj).get_return();
		} catch (MalformedURLException ex) {
			application.addToMainTable(this.monitorID, iFile.getName(), "ERROR", "Error de conexión", new Date());
			logger.fatal("Fatal", ex);
		} catch (RemoteException e) {
			application.addToMainTable(this.monitorID, iFile.getName(), "ERROR", "Error de conexión", new Date());
			application.addToMainLog("ERROR No se pudo establecer conexión con servidor, se reintentará enviar el archivo:" + this.file.getName());
			Throwable t = e.getCause();
			if (t instanceof ConnectTimeoutException) {
				throw new RemoteException("Se alcanzó el limite de tiempo para esperar respuesta del servidor.", e);
			} else if (t instanceof ConnectException) {
				throw new RemoteException("Conexión rechazada - Ocurrio un error mientras se intentaba establecer conexión con el servidor", e);
			}
			throw new RemoteException("No se pudo establecer conexión con el servidor para importar el archivo " + iFile.getName(), e);
		} catch (IOException e) {
			application.addToMainTable(this.monitorID, iFile.getName(), "ERROR", e.getMessage(), new Date());
			logger.error("IOException " + e.getMessage());
			logger.debug("IOException", e);
			throw new InvalidDataException("[ERROR] Ocurrió un error mientras se intentaba envíar el archivo " + this.file.getName());
		}
		return response;
	}

	/**
	 * The payload is always flagged as not zipped, whatever the file's extension.
	 */
	private TimbradoStub.Timbrar getTimbradoObj(byte[] fileContent) {
		TimbradoStub.Timbrar tim = new TimbradoStub.Timbrar();
		tim.setUsuario(userName);
		tim.setPassword(password);
		tim.setZip(false);
		DataSource ds = new ByteArrayDataSource(fileContent);
		tim.setCfdi(new DataHandler(ds));
		return tim;
	}

	/**
	 * Here the environment test is inverted: only TESTING picks the testing URL. Any other value,
	 * including null, goes to the fixed production host rather than the host currently in use.
	 */
	private AutoFacturaStub.ImportarResponse sendAutofactura(String userName, String password, File iFile, byte[] fileContent, Ambiente environment) throws InvalidDataException, RemoteException {
		AutoFacturaStub.ImportarResponse response = null;
		try {
			String url = (Ambiente.TESTING == environment) ? "http://testing.invoicing.example/autofactura/ws/AutoFactura" : "https://invoicing.example/autofactura/ws/AutoFactura";
			AutoFacturaStub stub = new AutoFacturaStub(url);
			stub._getServiceClient().getOptions().setProperty("__CHUNKED__", "false");

			AutoFacturaStub.ImportarE impE = new AutoFacturaStub.ImportarE();
			AutoFacturaStub.Importar imp = new AutoFacturaStub.Importar();
			imp.setFile(toDataHandler(fileContent));
			impE.setImportar(imp);

			// Credentials travel as separate ClientId and Password arguments to importar(), not
			// inside the Importar body.
			AutoFacturaStub.ClientId user = new AutoFacturaStub.ClientId(userName);
			AutoFacturaStub.Password pwd = new AutoFacturaStub.Password(password);

			response = stub.importar(impE, user, pwd).getImportarResponse();

		} catch (RemoteException e) {
			application.addToMainTable(this.monitorID, iFile.getName(), "ERROR", "Error de conexión", new Date());
			application.addToMainLog("ERROR No se pudo establecer conexión con servidor, se reintentará enviar el archivo:" + this.file.getName());
			Throwable t = e.getCause();
			if (t instanceof ConnectTimeoutException) {
				throw new RemoteException("Se alcanzó el limite de tiempo para esperar respuesta del servidor.", e);
			} else if (t instanceof ConnectException) {
				throw new RemoteException("Conexión rechazada - Ocurrio un error mientras se intentaba establecer conexión con el servidor", e);
			}
			throw new RemoteException("No se pudo establecer conexión con el servidor para importar el archivo " + iFile.getName(), e);
		} catch (IOException ex) {
			application.addToMainTable(this.monitorID, iFile.getName(), "ERROR", ex.getMessage(),new Date());
			logger.error("IOException " + ex.getMessage());
			logger.debug("IOException", ex);
			throw new InvalidDataException("[ERROR] Ocurrió un error mientras se intentaba envíar el archivo " + this.file.getName());
		}
		return response;
	}

	private DataHandler toDataHandler(byte[] fileContent) {
		DataSource ds = new ByteArrayDataSource(fileContent);
		return new DataHandler(ds);
	}
	
	/**
	 * Hace un "touch" para el archivo en cuestion.
	 * 
	 */
	public void touchFile(){
		// This sets the file's modification time to the current clock. The boolean result of
		// setLastModified is ignored.
		this.file.setLastModified((new Date()).getTime());
	}

	/**
	 * This is a standalone manual run of the CFDI import that bypasses send(), its retries and the
	 * application table. It sets up console logging at DEBUG and routes proxy settings through
	 * system properties, then reads a fixed path and calls importar on the production URL
	 * directly.
	 */
	public static void main(String[] args) {
		BasicConfigurator.configure();
		Logger log = Logger.getRootLogger();
		log.setLevel(Level.DEBUG);
		// LoggingFilter is attached to each appender on the root logger, so every DEBUG line below
		// passes through it.
		Enumeration en = log.getAllAppenders();
		while (en.hasMoreElements()) {
			Appender ap = (Appender) en.nextElement();
			ap.addFilter(new LoggingFilter());
		}

		boolean isZip = false;
		String userName = "user@invoicing.example";
		String password = "PASSWORD";
		File iFile = new File("/tmp/testFile.txt");
		System.setProperty("http.proxyHost", "192.168.1.1");
		System.setProperty("http.proxyPort", "3128");
		try {
			// This stream is not limited to 1 MiB, unlike getFileData(), and it is never closed
			// here.
			byte[] fileContent = IOUtils.toByteArray(new FileInputStream(iFile));
			String prod = "https://invoicing.example/ws/services/CFDI";
			String test = "http://testing.invoicing.example/ws/services/CFDI";
			CFDIStub stub = new CFDIStub(prod);
			stub._getServiceClient().getOptions().setProperty("__CHUNKED__", "false");

			CFDIStub.Importar imp = new CFDIStub.Importar();
			imp.setPassword(password);
			imp.setUsuario(userName);
			isZip = (iFile.getName().toLowerCase().endsWith(".zip"));
			imp.setZip(isZip);
			DataSource ds = new ByteArrayDataSource(fileContent);
			imp.setArchivoConector(new DataHandler(ds));

			log.debug(String.format("Llamando al método importar con datos: userName: %s password: ***** fileContent: %s isZip: %s", userName, fileContent.toString(), isZip));
			stub.importar(imp);
			log.debug("Ejecución del método importar() se realizó con  éxito!");

		} catch (MalformedURLException e) {
			log.error("MalformedurlException", e);
		} catch (RemoteException e) {
			log.error("error " + e.getMessage(), e);
			// Here the cause is only inspected for a stack trace. Nothing is retried or rethrown.
			Throwable t = e.getCause();
			if (t instanceof ConnectTimeoutException) {
				t.printStackTrace();
			}
			if (t instanceof ConnectException) {
				ConnectException cex = (java.net.ConnectException) t;
			}
		} catch (IOException e) {
			// Any other IOException also lands here, including a failed read, not only a missing
			// file.
			log.error("File not found ", e);
		}
	}

}
