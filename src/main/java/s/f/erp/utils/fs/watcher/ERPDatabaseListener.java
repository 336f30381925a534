/*
 * Receives the values a database monitor passes to its listener callbacks and sends each one
 * through a sender picked by ERPSenderFactory. onAdd chooses a path by the runtime type of the
 * value: a String is encoded as UTF-8, a ByteArrayDataSource is read fully and its name is used as
 * the id, and a Map carries the data plus a package map. Every path ends in sendData(byte[],
 * String, Map), which hands the built sender to submitSender from BaseListener. resubmit and
 * logSendError report retries and failures to the application's main log, while onChange, onDelete
 * and onStop ignore their events.
 */
package s.f.erp.utils.fs.watcher;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.DatabaseWatcherConfig;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.invoice.AbstractERPSender;
import s.f.erp.remote.client.invoice.ERPSenderFactory;

/**
 * Listener que recibe los datos obtenidos de la base de datos
 * y los envía por medio del sender correspondiente a su configuración.
 */
public class ERPDatabaseListener extends BaseListener implements IFileListener {

	
	/**
	 * Read on every send by the factory; setConfig replaces it, so later sends use the new value.
	 */
	private MonitorConfig config = null;
	private ClientApp application = null;

	/**
	 * Copied from config only in the constructor, so setConfig leaves it unchanged.
	 */
	private String monitorID = null;
        private DatabaseWatcherConfig dbWatcherConf = null;
	
	public ERPDatabaseListener(MonitorConfig config, DatabaseWatcherConfig dbWatcherConf){
            // Uses a maxEnvios of 1 for BaseListener.
            this(config, dbWatcherConf, 1);
	}

	public ERPDatabaseListener(MonitorConfig config, DatabaseWatcherConfig dbWatcherConf , int maxEnvios){
		super(maxEnvios);
		this.config = config;
                this.dbWatcherConf = dbWatcherConf;
		this.monitorID = config.getMonitorID(); 

		// Taken from the ERPClientApp singleton, so that application must exist before a listener
		// is built; resubmit and logSendError write to it.
		this.application = ERPClientApp.getApplication().clientController;
	}
        
    @Override
    protected void finalize() throws Throwable {
    	// Because super.finalize runs first, an exception thrown there skips CONFIG.shutdownDB.
    	super.finalize();
    	CONFIG.shutdownDB();
    }
	
	/**
	 * @param config the config to set
	 */
	public void setConfig(MonitorConfig config) {
		this.config = config;
	}
	

	/**
	 * Al iniciar el monitoreo, un recurso de tipo File se trata como agregado.
	 */
	@Override
	public void onStart(Object monitoredResource) {
		if( monitoredResource instanceof File) {
			onAdd( monitoredResource );
		}
	}
	

	/* (non-Javadoc)
	 * @see s.f.erp.utils.fs.watcher.IFileListener#onStop(java.lang.Object)
	 */
	@Override
	public void onStop(Object notMonitoredResource) {
	}
	
	/* (non-Javadoc)
	 * @see s.f.erp.utils.fs.watcher.IFileListener#onAdd(java.lang.Object)
	 */
	@Override
	public void onAdd(Object newResource) {
		// Types are tested in this order; a value of any other type is dropped without a send.
		if( newResource instanceof String ){
			String rowData = (String) newResource;
			sendData( rowData );
		}else if( newResource instanceof byte [] ){
			sendData( (byte []) newResource );
		}else if( newResource instanceof ByteArrayDataSource ){                    
			try {
                sendData( (ByteArrayDataSource) newResource );
            } catch (IOException ioe) { }
		}else if( newResource instanceof Map ){
			Map map = (Map) newResource;
			// A missing DATA entry leaves byteArray null, so the sendData call throws
			// NullPointerException; a non-Map PAQUETE entry fails on this cast.
			ByteArrayDataSource byteArray = (ByteArrayDataSource) map.get( "DATA" );
			Map paquete = (Map) map.get( "PAQUETE" );
                        try {
                            sendData( byteArray, paquete );
                        } catch (IOException ioe) { }
                }

	}
	
	/* (non-Javadoc)
	 * @see s.f.erp.utils.fs.watcher.IFileListener#onChange(java.lang.Object)
	 */
	@Override
	public void onChange(Object changedResource) {
	}
	
	/* (non-Javadoc)
	 * @see s.f.erp.utils.fs.watcher.IFileListener#onDelete(java.lang.Object)
	 */
	@Override
	public void onDelete(Object deletedResource) {
	}
    

	
	private void sendData(String rowData) {
		
		try {
			// Every Java platform must support UTF-8, so the catch below is not expected to run.
			byte[] data = rowData.getBytes( "UTF-8" );
			sendData(data);
		} catch (UnsupportedEncodingException e) {
			Logger.getRootLogger().debug("Error de encoding en ERPDatabaseListener " +rowData,e);
		}
	}
    
	
    private void sendData( ByteArrayDataSource rowData ) throws IOException {
		// Loads the whole stream into memory; the data source's name becomes the id, and no
		// package map is sent.
		sendData( IOUtils.toByteArray(rowData.getInputStream()), rowData.getName(), null );
	}
    
    private void sendData( ByteArrayDataSource rowData, Map paquete ) throws IOException {
		sendData( IOUtils.toByteArray(rowData.getInputStream()), rowData.getName(), paquete );
	}

	private void sendData(byte [] rowData) {
		sendData(rowData, null, null);
	}

	private void sendData(byte [] rowData, String id, Map paquete) {
		// Passes this listener, its current config, the bytes, the id and the package map to the
		// factory.
		AbstractERPSender sender = ERPSenderFactory.getInstance().getSender( this, this.config, rowData, id, paquete );
		submitSender( sender );
	}

	@Override
	public void resubmit(Thread t, Exception ex) {
		// Puts the same thread back through submitSender; the exception is not used.
		submitSender(t);
		application.addToMainLog("Se reintentará enviar la información");
	}

	@Override
	public void logSendError(Exception t) {
		// The message goes to standard output as well as to the main log.
		System.out.println("logSendError() " + t.getMessage());
		application.addToMainLog("No se pudo establecer conexión con el servidor, revise su configuración local. " + t.getMessage());
	}

}
