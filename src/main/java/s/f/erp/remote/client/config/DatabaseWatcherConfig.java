/*
 * Reads a watch_db XML element into connection, query and batching settings, then uses them to
 * build, start and later update one DatabaseWatcher. loadConfig fills the fields and collects
 * validation errors, start creates the watcher once from those fields, update pushes a reloaded
 * query and key columns into the running watcher, and serialize writes the same settings back out
 * as an element. The fields are the shared state, so loadConfig or the setters must run before
 * start, and update does nothing until start has created the watcher.
 */
package s.f.erp.remote.client.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.erp.utils.fs.watcher.DatabaseWatcher;
import s.f.erp.utils.fs.watcher.ERPDatabaseListener;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Configuracion del watcher para bases de datos.
 * 
 * Esta clase se encarga de leer la informacion referente a las configuraciones
 * relevantes a la aplicacion DatabaseWatcher.
 * 
 */
public class DatabaseWatcherConfig extends WatcherConfig {

    /** Constantes. */
    private final String elementName = "watch_db";
    private String query = null;
    private String user = null;
    private String pass = null;
    private String driver = null;
    private String columnas = null;
    private String unicidad[] = null;
    /**
     * Stays 10000 unless loadConfig reads a positive maxRows; zero or negative values keep the
     * current value.
     */
    private int maxRowsPerQuery = 10000;
    /**
     * Overwritten on every loadConfig by the groupCFDI attribute, with no range check.
     */
    private int groupCFDI = 50;

    private String url = null;
    /** DB watcher. */
    private DatabaseWatcher databaseWatcher = null;

    /** Excepcion utilizada para mostrar y lanzar errores de validacion. **/
    private InvalidDataException exception = null;

    /**
     * Taken raw from the element, not cleaned; while non-null it is written back by serialize and,
     * in TIMBRAR mode, switches the watcher to the binary plugin.
     */
    private String sendCompleted = null;

    /** Expresion regular usada para dividir los datos separados por coma, punto y coma o barra. **/
    public static final String unicidad_regex = "[,;|]";

    /** Log4j. */
    private Logger log = Logger.getLogger(getClass());

    @Override
    public void loadConfig(final Element elWatchDb) throws InvalidDataException {

        // A new exception is built on each load, so errors from an earlier load are not carried
        // over.
        exception = new InvalidDataException("Ocurri\u00f3 uno o varios errores mientras se cargaba la configuraci\u00f3n: Elemento "
                + elementName);
        // A missing element cannot be read at all, so this is the one case that throws at once
        // instead of collecting errors.
        if (elWatchDb == null) {
            exception.addError(elementName, "No se encontr\u00f3 el elemento " + elementName + " en la configuraci\u00f3n");
            throw exception;
        }
        // A wrong element name is only recorded; reading continues so that every error is reported
        // together at the end.
        if (!elementName.equalsIgnoreCase(elWatchDb.getName()))
            exception.addError(elementName, "Se espera el elemento: " + elementName
                    + " y se tiene el elemento: " + elWatchDb.getName());

        log.info("Cargando DatabaseWatcher");

        log.debug("Cargando query");
        query = Utils.cleanString(elWatchDb.getAttributeValue(Attribute.query.name()));
        user = Utils.cleanString(elWatchDb.getAttributeValue(Attribute.user.name()));
        pass = Utils.cleanString(elWatchDb.getAttributeValue(Attribute.pass.name()));
        url = Utils.cleanString(elWatchDb.getAttributeValue(Attribute.url.name()));
        columnas = Utils.cleanString(elWatchDb.getAttributeValue(Attribute.columnas.name()));
        driver = Utils.cleanString(elWatchDb.getAttributeValue(Attribute.driver.name()));
        // For example, unicidad="folio,serie;uuid|rfc" becomes four entries, and an empty
        // attribute leaves unicidad null.
        unicidad = getArray(Attribute.unicidad, elWatchDb);

        log.debug("Cargando interval");
        // Non-positive values are ignored, so the interval already held by the parent class stays
        // in effect.
        int interval = getInt(Attribute.interval, elWatchDb, 10);
        if (interval > 0) {
            setInterval(interval);
        }

        log.debug("Cargando sendThreads");
        // Passed through without a range check and later handed to the listener as the number of
        // sending threads.
        setMaxEnvios(getInt(Attribute.sendThreads, elWatchDb, 1));

        log.debug("Cargando groupCFDI");
        groupCFDI = getInt(Attribute.groupCFDI, elWatchDb, 50);

        log.debug("Cargando delay to send");
        // Same rule as interval: only a positive value replaces the current delay.
        int delay = getInt(Attribute.delayToSend, elWatchDb, 4);
        if (delay > 0)
            setDelayToSend(delay);

        int maxRows = getInt(Attribute.maxRows, elWatchDb, 10000);
        if (maxRows > 0)
            maxRowsPerQuery = maxRows;

        sendCompleted = elWatchDb.getAttributeValue("sendCompleted");
        // Boolean.valueOf is true only for "true" in any case, so a missing or misspelled
        // attribute turns notification off.
        setNotifyError(Boolean.valueOf(elWatchDb.getAttributeValue(Attribute.notifyError.name())));

        loadNotificaSeries(elWatchDb);

        // The exception is thrown only after every attribute and the notification series have been
        // read.
        if (exception.getAllErrors().size() > 0) {
            throw exception;
        }
    }

    /**
     * Splits on any single comma, semicolon or bar; returns null, not an empty array, when the
     * cleaned attribute is empty.
     */
    private String[] getArray(Attribute attr, Element el) {
        String[] arr = null;
        String values = Utils.cleanString(el.getAttributeValue(attr.name()));
        if (!values.isEmpty()) {
            arr = values.split(unicidad_regex);
        }
        return arr;
    }

    @Override
    public void actionsAfterProcessed(boolean successfulProcessing, String dataSource) {
        log.debug("No existen acciones a procesar despues de procesada la informaci\u00f3n extraida de un query.");
    }

    /**
     * Only acts once start has created the watcher; the query is replaced only when it changed,
     * while the key columns are pushed on every call.
     */
    @Override
    public void update() {
        if (databaseWatcher != null) {
            if (!databaseWatcher.getQuery().equals(query)) {
                log.info("Actualizando query \"" + databaseWatcher.getQuery() + "\" \n por \"" + query + "\"");
                databaseWatcher.setQuery(query);
            }
            databaseWatcher.setUnicidad(unicidad);
        }
    }

    /**
     * Uses the same attribute names that loadConfig reads, so the result can be loaded again.
     */
    @Override
    public Element serialize() {
        Element el = new Element(elementName);
        el.setAttribute(Attribute.user.name(), user);
        el.setAttribute(Attribute.pass.name(), pass);
        el.setAttribute(Attribute.query.name(), query);
        el.setAttribute(Attribute.url.name(), url);
        el.setAttribute(Attribute.driver.name(), driver);
        el.setAttribute(Attribute.delayToSend.name(), Integer.toString(getDelayToSend()));
        el.setAttribute(Attribute.interval.name(), Integer.toString(getInterval()));
        el.setAttribute(Attribute.maxRows.name(), Integer.toString(maxRowsPerQuery));
        el.setAttribute(Attribute.unicidad.name(), ERPClientUtils.toCleanString(unicidad));
        el.setAttribute(Attribute.columnas.name(), columnas);
        el.setAttribute(Attribute.sendThreads.name(), Integer.toString(getMaxEnvios()));
        el.setAttribute(Attribute.groupCFDI.name(), Integer.toString(groupCFDI));
        el.setAttribute(Attribute.notifyError.name(), Boolean.toString(isNotifyError()));
        if (sendCompleted != null) el.setAttribute("sendCompleted", sendCompleted);

        final HashMap<String, ArrayList<String>> seriesNotifica = getSeriesNotifica();
        if (seriesNotifica != null) {
            Iterator<String> it = null;
            // Each mail address of a series becomes its own notifica child element.
            for (final String serie : getSeriesNotifica().keySet()) {
                // Null series keys are skipped, so they are lost on output.
                if (serie == null)
                    continue;
                // The DEFAULT series is written without a serie attribute, so its addresses come
                // back as the default list when loaded again.
                if (serie.equals("DEFAULT")) {
                    ArrayList<String> correos = getSeriesNotifica().get(serie);
                    it = correos.iterator();
                    while (it.hasNext()) {
                        final String string = it.next();
                        Element elNotifica = new Element("notifica");
                        elNotifica.setAttribute("correo", string);
                        el.addContent(elNotifica);
                    }
                } else {
                    final ArrayList<String> correos = getSeriesNotifica().get(serie);
                    it = correos.iterator();
                    while (it.hasNext()) {
                        final String string = it.next();
                        Element elNotifica = new Element("notifica");
                        elNotifica.setAttribute("serie", serie);
                        elNotifica.setAttribute("correo", string);
                        el.addContent(elNotifica);
                    }
                }
            }
        }

        return el;
    }

    /**
     * Returns true only on the call that creates and starts the watcher; once the watcher field is
     * set, later calls return false without doing anything.
     */
    @Override
    public boolean start(MonitorConfig config) {
        String monitorID = config.getMonitorID();
        boolean started = false;
        try {
            // The interval comes from the monitor's watcher config, not directly from this
            // object's interval field.
            int intervalSeconds = config.getWatcherConfig().getInterval();
            if (databaseWatcher == null) {
                databaseWatcher = new DatabaseWatcher(query, intervalSeconds, monitorID, user, pass, url, driver,
                        maxRowsPerQuery, unicidad, groupCFDI);
                // Stamping with the result written back: each row's CFDI goes alone, named by its
                // three keys, as ERPTimbradoSenderDB reads them.
                if (sendCompleted != null && config.getCurrentBehavior() == Modalidad.TIMBRAR) {
                    databaseWatcher.setPlugin(Plugin.binary);
                }
                // The listener gets this config and the thread count read from sendThreads, so it
                // can call back into actionsAfterProcessed.
                databaseWatcher.addListener(new ERPDatabaseListener(config, this, getMaxEnvios()));
                databaseWatcher.start();
                ClientApp app = ERPClientApp.getApplication().clientController;
                app.addToMainLog("Iniciando el monitoreo de base de datos con query \" " + query + "\"");
                started = true;
            }
        } catch (IllegalArgumentException e) {
            log.error("Ocurrieron problemas al iniciar el monitor de base de datos.", e);
        }
        return started;
    }

    /**
     * Constant names are used verbatim as XML attribute names through name(), so renaming one
     * changes the configuration format.
     */
    private enum Attribute {
        user, pass, query, driver, interval, delayToSend, columnas, url, maxRows, unicidad, sendThreads, groupCFDI, notifyError
    }

    /** Tipos de plugin disponibles. */
    public enum Plugin {
        /**
         * binary is chosen in start when sendCompleted is set and the behavior is TIMBRAR;
         * columnas is never set in this class.
         */
        columnas, binary
    }

    /**
     * @param columnas
     *            the columnas to set
     */
    public void setColumnas(String columnas) {
        this.columnas = columnas;
    }

    /**
     * @return the columnas
     */
    public String getColumnas() {
        return columnas;
    }

    /**
     * @return the query string.
     */
    public String getQuery() {
        return query;
    }

    /**
     * @return the driver
     */
    public String getDriver() {
        return driver;
    }

    /**
     * @return the pass
     */
    public String getPass() {
        return pass;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return numeros o columnas unicas.
     */
    public String[] getUnicidad() {
        return unicidad;
    }

    /**
     * Only delegates to the parent, with no positive-value check; loadConfig applies that check
     * before calling it.
     */
    @Override
    public void setDelayToSend(Integer delayToSend) {
        super.setDelayToSend(delayToSend);
    }

    @Override
    public void setInterval(Integer interval) {
        super.setInterval(interval);
    }

    /**
     * @param user
     *            the user to set
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @param pass
     *            the pass to set
     */
    public void setPass(String pass) {
        this.pass = pass;
    }

    /**
     * @param query
     *            the query to set
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @param driver
     *            the driver to set
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * @param unicidad
     *            the unicidad to set
     */
    public void setUnicidad(String unicidad[]) {
        this.unicidad = unicidad;
    }

    /**
     * @return the sendCompleted
     */
    public String getSendCompleted() {
        return sendCompleted;
    }

}
