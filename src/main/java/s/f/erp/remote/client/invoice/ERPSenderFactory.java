/*
 * Chooses which sender implementation handles a monitored item, based on the monitor's current
 * mode. It is reached through a lazily created singleton, and getSender() returns a new sender on
 * every call.
 */
package s.f.erp.remote.client.invoice;

import java.util.Map;

import org.apache.log4j.Logger;

import s.f.erp.remote.client.config.DatabaseWatcherConfig;
import s.f.erp.remote.client.config.Modalidad;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.utils.fs.watcher.BaseListener;

public class ERPSenderFactory {

    private static ERPSenderFactory factory = null;
    Logger log = Logger.getLogger(getClass());

    /**
     * Synchronized so that concurrent first calls create only one factory.
     */
    public static synchronized ERPSenderFactory getInstance() {
        if (factory == null) {
            factory = new ERPSenderFactory();
        }
        return factory;
    }

    public AbstractERPSender getSender(BaseListener listener, MonitorConfig monConf, Object data, String dataSource, Map paquete) {
        Modalidad action = monConf.getCurrentBehavior();
        String monitorID = monConf.getMonitorID();
        AbstractERPSender sender;
        // insert is true only for database watchers whose sendCompleted setting is non-null; for
        // other watcher configurations it stays false.
        boolean insert = false;        
        if(monConf.getWatcherConfig() instanceof DatabaseWatcherConfig ){
            insert = ((DatabaseWatcherConfig) monConf.getWatcherConfig()).getSendCompleted() != null;
        }        
        // Only the generation senders receive paquete. In TIMBRAR mode, insert selects the
        // database variant; any unlisted mode is logged as a warning and treated as GENERAR.
        switch (action) {
            case GENERAR:
                sender = new ERPGeneracionSender(listener, data, monitorID, dataSource, monConf, paquete);
                break;
            case TIMBRAR:
                if (insert) {
                    sender = new ERPTimbradoSenderDB(listener, data, monitorID, dataSource, monConf);
                }else{
                    sender = new ERPTimbradoSender(listener, data, monitorID, dataSource, monConf);
                }
                break;
            case AUTOFACTURA:
                sender = new ERPAutofacturaSender(listener, data, monitorID, dataSource, monConf);
                break;
            default:
                log.warn("No se ha especificado un comportamiento válido, se usará ["+Modalidad.GENERAR+"] por default.");
                sender = new ERPGeneracionSender(listener, data, monitorID, dataSource, monConf, paquete);
                break;
        }
        return sender;
    }
}
