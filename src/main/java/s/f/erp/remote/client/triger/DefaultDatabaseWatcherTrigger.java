/*
 * A trigger plugin whose three hooks all throw UnsupportedOperationException.
 * ERPClientTriggerManager only assigns DefaultFilesWatcherTrigger to monitors and catches and
 * prints exceptions from afterProcessed.
 */
package s.f.erp.remote.client.triger;

import java.io.File;

public class DefaultDatabaseWatcherTrigger extends ERPClientTriggerPlugin {

    @Override
    public void beforeDownload(File file, String monitorID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterProcessed(Object dataSource, boolean success, String monitorID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterDownloadXML(File file, String monitorID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
