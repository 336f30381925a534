/*
 * The callback contract for per-monitor triggers; each hook also receives the monitor ID that
 * ERPClientTriggerManager used to select the plugin.
 */
package s.f.erp.remote.client.triger;

import java.io.File;

public abstract class ERPClientTriggerPlugin {

    public abstract void afterDownloadXML(File file, String monitorID);
    
    public abstract void beforeDownload(File file, String monitorID);

    public abstract void afterProcessed(Object dataSource, boolean success, String monitorID);

}
