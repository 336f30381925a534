package s.f.erp.utils.fs.watcher;

/**
 * Recibe los eventos de un monitor de recursos (directorio o base de datos).
 */
public interface IFileListener {

    /**
     * El monitor empezó a vigilar el recurso (el directorio o el query).
     */
    public void onStart(Object monitoredResource);

    /**
     * El monitor dejó de vigilar el recurso.
     */
    public void onStop(Object notMonitoredResource);

    /**
     * Apareció un recurso nuevo.
     */
    public void onAdd(Object newResource);

    /**
     * Un recurso conocido cambió.
     */
    public void onChange(Object changedResource);

    /**
     * Un recurso conocido desapareció.
     */
    public void onDelete(Object deletedResource);
}
