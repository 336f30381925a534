/*
 * An eagerly created singleton that maps each configured monitor ID to a trigger plugin and
 * forwards processing events to it. The map is filled once, in the private constructor, when the
 * class is initialized, and it reads ERPClientApp's configuration at that moment. The
 * application's configuration therefore has to be available before this class is first used, and
 * monitors added later get no trigger.
 */
package s.f.erp.remote.client.triger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ERPClientApp;

public class ERPClientTriggerManager {

    private static ERPClientTriggerManager manager = new ERPClientTriggerManager();

    private Map<String, ERPClientTriggerPlugin> triggerList = null;

    private ERPClientTriggerManager() {
        System.out.println("Cargando erpclientrigermanager");
        triggerList = new HashMap<String, ERPClientTriggerPlugin>();
        loadTriggers();
    }

    private void loadTriggers() {
        File homeDir = CONFIG.getAppHomeDir();
        File pluginsDir = new File(homeDir, "plugins");
        // The keys of getAllConfigs serve as the monitor IDs that callers later pass to
        // afterProcessed and afterDownloadXML.
        Set<String> keys = ERPClientApp.getApplication().getConfig().getAllConfigs().keySet();

        // every configured monitor gets the default files watcher trigger
        for (String k : keys) {
            System.out.println("Loading triger for " + k);
            triggerList.put(k, new DefaultFilesWatcherTrigger());
        }
    }

    public static ERPClientTriggerManager getInstance() {
        return manager;
    }

    public void afterProcessed(String monitorID, Object dataSource, Boolean success) {
        System.out.println("in afterProcessed");
        // An unknown monitor ID is ignored, and a plugin exception is printed rather than
        // rethrown, so a failing trigger does not stop the caller.
        ERPClientTriggerPlugin plugin = triggerList.get(monitorID);
        if (plugin != null) {
            System.out.println("plugin Found");
            try {
                // The Boolean is unboxed here, so a null value raises an exception inside the try
                // and is printed like a plugin failure.
                plugin.afterProcessed(dataSource, success, monitorID);
            } catch (Exception e) {
               e.printStackTrace();
            }

        }

    }

    public void afterDownloadXML(String monitorID, File file) {
        ERPClientTriggerPlugin plugin = triggerList.get(monitorID);
        if (plugin != null) {
            // Unlike afterProcessed, any exception from the plugin propagates to the caller.
            plugin.afterDownloadXML(file, monitorID);
        }
    }
}
