/*
 * Base for monitor configurations: keeps polling interval, delay before sending, maxEnvios and
 * per-serie notification e-mail lists, and leaves loading, starting, serializing, updating and
 * post-send actions to subclasses. loadNotificaSeries builds a map from upper-cased serie to
 * addresses plus a "DEFAULT" entry, which getNotificaCorreo and getNotificaCorreoDefault read back
 * as arrays. getInt lets subclasses parse integer attributes with a fallback value.
 */
package s.f.erp.remote.client.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Configuration loader of a Monitor.
 */
public abstract class WatcherConfig implements ERPClientConfig {

    /**
     * interval and delayToSend stay null until a setter assigns them; nothing in this class reads
     * them from XML.
     */
    private Integer interval = null;
    private Integer delayToSend = null;
    private String monitorID = null;
    /**
     * Defaults to 1 when no setter changes it.
     */
    private int maxEnvios = 1;
    /**
     * Null until loadNotificaSeries runs; both lookup methods return null in that state.
     */
    private HashMap<String, ArrayList<String>> seriesNotifica;
    private boolean notifyError = false;

    /**
     * getClass() names the logger after the concrete subclass.
     */
    Logger log = Logger.getLogger(getClass());

    /**
     * Constant names double as XML attribute names, since getInt reads attr.name(); renaming a
     * constant changes which attribute is read.
     */
    public enum WatcherAttribute {

        user,
        pass,
        interval,
        delayToSend,
        sendThreads
    }

    /**
     * Leaves monitorID null.
     */
    public WatcherConfig() {
    }

    /**
     * Rebuilds the map from scratch on each call. An entry with correo but no serie goes to the
     * default list, an entry without correo is dropped, and repeated series append. Example:
     * (A,x), (a,y), (none,z) give {A=[x,y], DEFAULT=[z]}. DEFAULT is always stored, possibly
     * empty.
     */
    public void loadNotificaSeries(Element element) throws InvalidDataException {
        if (element == null) {
            throw new InvalidDataException("No se encontró"
                    + " configuración para envío de notificación por serie o default");
        }

        seriesNotifica = new HashMap();
        List<Element> children = element.getChildren("notifica");
        Map<String, ArrayList<String>> porSerie = new HashMap();
        ArrayList<String> correosDefault = new ArrayList<>();

        for (Element element1 : children) {
            String serie = element1.getAttributeValue("serie");
            String correo = element1.getAttributeValue("correo");
            if (serie == null || correo == null) {
                if (correo != null) {
                    correosDefault.add(correo);
                }
                continue;
            }
            // Keys are upper-cased here; getNotificaCorreo is called with the upper-cased serie.
            serie = serie.toUpperCase();
            ArrayList<String> correos = porSerie.get(serie);
            if (correos == null) {
                correos = new ArrayList<>();
            }
            correos.add(correo);
            porSerie.put(serie, correos);
        }

        seriesNotifica.putAll(porSerie);
        seriesNotifica.put("DEFAULT", correosDefault);
        // notifyError must be set before this method runs for the summary to be logged.
        if (notifyError) {
            log.info("Correos de notificación default: " + Arrays.toString(getNotificaCorreoDefault()));
            for (String keySerie : porSerie.keySet()) {
                ArrayList<String> arr = porSerie.get(keySerie);
                if (arr != null) {
                    log.info("Si el archivo no tiene addenda Notifica, se enviarán correos de notificación por "
                            + "serie " + keySerie + " " + arr.toString());
                }
            }
        }
    }

    public WatcherConfig(String monitorID) {
        this.monitorID = monitorID;
    }

    public Integer getInterval() {
        return interval;
    }

    public Integer getDelayToSend() {
        return delayToSend;
    }

    public int getMaxEnvios() {
        return maxEnvios;
    }

    public void setDelayToSend(Integer delayToSend) {
        this.delayToSend = delayToSend;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public void setMaxEnvios(int maxEnvios) {
        this.maxEnvios = maxEnvios;
    }

    /**
     * Returns def when the attribute is missing or not an integer, logging a warning instead of
     * throwing. Example: interval="abc" with def 60 returns 60. el must not be null.
     */
    protected int getInt(Enum attr, Element el, int def) {
        String strVal = Utils.cleanString(el.getAttributeValue(attr.name()));
        int val = def;
        try {
            val = Integer.valueOf(strVal);
        } catch (NumberFormatException e) {
            String msg = "No se pudo interpretar el valor %s como un número para %s, se usará valor por default: %s";
            msg = String.format(msg, strVal, attr.name(), def);
            log.warn(msg);
        }
        return val;
    }

    /**
     * Load the configuration for this Monitor
     *
     * @param config_element: JDOM Element with monitor information
     * @throws InvalidDataException
     */
    @Override
    public abstract void loadConfig(Element config_element) throws InvalidDataException;

    /**
     *
     * @param serie: series name
     *
     * @return notification mails for the series, or null if none
     *
     */
    public String[] getNotificaCorreo(String serie) {
        String[] respSeries = null;
        if (seriesNotifica == null) {
            return null;
        }
        // Lookup uses the exact key given; the array is built anew on each call, so changing it
        // does not touch the stored list.
        ArrayList<String> series = seriesNotifica.get(serie);
        if (series != null) {
            respSeries = new String[series.size()];
            series.toArray(respSeries);
        }
        return respSeries;
    }

    protected HashMap<String, ArrayList<String>> getSeriesNotifica() {
        return seriesNotifica;
    }

    public boolean isNotifyError() {
        return notifyError;
    }

    public void setNotifyError(boolean notifyError) {
        this.notifyError = notifyError;
    }

    /**
     *
     * @return default notification mails, or null if none
     *
     */
    public String[] getNotificaCorreoDefault() {
        String[] respSeries = null;
        if (seriesNotifica == null) {
            return null;
        }
        // After loading, this gives an empty array rather than null when there are no default
        // addresses, because DEFAULT is always stored.
        ArrayList<String> series = seriesNotifica.get("DEFAULT");
        if (series != null) {
            respSeries = new String[series.size()];
            series.toArray(respSeries);
        }
        return respSeries;
    }

    public abstract boolean start(MonitorConfig cfg);

    /**
     * Retrieve configuration as XML element
     *
     * @return XML Element to save
     */
    public abstract Element serialize();

    /**
     * Update monitor configuration
     */
    public abstract void update();

    /**
     * Actions to execute when a file was sent.
     *
     * @param success: true if the upload was OK, false in other case
     * @param dataSource: name of the processed file (or the row key of a database monitor)
     */
    public abstract void actionsAfterProcessed(boolean success, String dataSource);

}
