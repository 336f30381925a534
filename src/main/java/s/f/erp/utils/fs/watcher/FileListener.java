/*
 * Accepts watcher events without acting on them: each callback at most checks the type of its
 * argument and casts it, and the cast values are not used. The constructor passes 4 to
 * BaseListener, and resubmit and logSendError throw UnsupportedOperationException.
 */
package s.f.erp.utils.fs.watcher;

import java.io.File;

/**
 * Listener de archivos que no realiza ninguna acción con los eventos recibidos
 */
public class FileListener extends BaseListener implements IFileListener {


	public FileListener(){
		// ERPDatabaseListener passes 1 here by default.
		super(4);
	}
	
	/* (non-Javadoc)
	 * @see s.f.erp.utils.fs.watcher.IFileListener#onStart(java.lang.Object)
	 */
	@Override
	public void onStart(Object monitoredResource) {
		if( monitoredResource instanceof File) {
			File resource = (File) monitoredResource;
			if( resource.isDirectory() ){
			}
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
		if( newResource instanceof File) {
			File file = (File) newResource;
		}
	}

	/* (non-Javadoc)
	 * @see s.f.erp.utils.fs.watcher.IFileListener#onChange(java.lang.Object)
	 */
	@Override
	public void onChange(Object changedResource) {
		if( changedResource instanceof File) {
			File file = (File) changedResource;
		}
	}

	/* (non-Javadoc)
	 * @see s.f.erp.utils.fs.watcher.IFileListener#onDelete(java.lang.Object)
	 */
	@Override
	public void onDelete(Object deletedResource) {
		// Unlike onAdd and onChange, this checks for a String rather than a File.
		if( deletedResource instanceof String) {
			String deletedFile = (String) deletedResource;
		}
	}

	@Override
	public void resubmit(Thread t, Exception ex) {
		// Any caller that retries a send through this listener gets an
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void logSendError(Exception t) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
