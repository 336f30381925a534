/*
 * Runs the desktop client as a single-frame Swing application. startup takes the configuration
 * from the launcher, creates the view once and builds a controller. It then starts an embedded
 * HSQLDB server on the configured port if that port is free, prepares and purges its local tables,
 * and starts one folder watcher per configured monitor. Started watchers are kept by monitor ID so
 * that later configuration updates can refresh them in place. Closing the main frame shuts the
 * database down, finishes downloads and exits the JVM.
 */
package s.f.erp.remote.client;

import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.WindowConstants;

import org.apache.log4j.Logger;
import org.hsqldb.Server;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

import s.f.erp.remote.client.config.ConfigHandler;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.config.WatcherConfig;
import s.f.erp.remote.client.gui.ERPClientView;
import s.f.erp.utils.fs.watcher.BaseListener;

/**
 * The main class of the application.
 */
public class ERPClientApp extends SingleFrameApplication {

    /**
     * Static, so it is shared by every reference to the app. It is filled from the launcher in
     * startup and replaced by setConfig or updateConfig.
     */
    private static ConfigHandler config = null;
    /**
     * Static and created only when still null, so a second call to startup reuses the existing
     * window.
     */
    private static ERPClientView view;
    private boolean isTrayIconSet = false;
    public ERPClientController clientController = null;
    private static ERPClientAppLauncher launcher = null;
    //Watchers de carpetas, key:configID
    private Map<String, WatcherConfig> watchers = null;
    public static final String SF_HOST = "primary-host.example";
    public static final String FACTDIGITAL_HOST = "secondary-host.example";
    private String USING_HOST = SF_HOST;
    private BaseListener baseListener = null;

    public void setBaseListener(BaseListener b) {
        baseListener = b;
    }

    public BaseListener getBaseListener() {
        return baseListener;
    }
    private Logger log = Logger.getLogger(ERPClientApp.class);

    /**
     * Accepts only the two host constants; null or any other value is ignored and leaves the
     * current host in place.
     */
    public void setUsingHost(String host) {
        if (SF_HOST.equals(host) || FACTDIGITAL_HOST.equals(host)) {
            USING_HOST = host;
        }
    }

    public String getUsingHost() {
        return USING_HOST;
    }

    @Override
    protected void startup() {
        ProxySelector.getDefault();
        getMainFrame().setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // setParent must have been called before startup runs, because launcher is dereferenced
        // here.
        config = launcher.getConfig();
        // Locks on this app so that concurrent startup calls cannot each create and show a view.
        synchronized (this) {
            if (view == null) {
                view = new ERPClientView(this);
                log.debug("Iniciando Interfaz Gráfica");
                show(view);
            }
        }
        // Every startup call builds a new controller, replacing any earlier one.
        clientController = new ERPClientController(view, config, true);
        // With no monitors configured, the configuration window opens before the database starts.
        // Monitors and the window extras are set up only when initializeDB reports a free port.
        if (config.getAllConfigs().isEmpty()) {
            delay(800);
            log.debug("Configuración vacia, abriendo ventana de configuración");
            view.openConfig(true);
            boolean dbResponse = initializeDB(CONFIG.getDBArgsWithPort());
            if (dbResponse) {
                startAllMonitors(config);
                setupMainWindowGUIMisc();
            } else {
                log.error("No se pudo iniciar la base de datos");
            }
        } else {
            // Only the first monitor's watcher configuration is checked. If it is missing, the
            // window opens with a message, but startup still goes on to the database step.
            MonitorConfig first = config.getFirst();
            WatcherConfig watch = first.getWatcherConfig();
            if (watch == null) {
                view.openConfig(false, "Hubo problemas al cargar la configuración de monitoreo \n porfavor, ingrese las configuraciones faltantes");
            }
            log.debug("Iniciando base de datos local");
            boolean dbResponse = initializeDB(CONFIG.getDBArgsWithPort());
            if (dbResponse) {
                startAllMonitors(config);
                setupMainWindowGUIMisc();
            }
        }
    }

    public void setup(ERPClientSetupHandler setup) {
    }

    public void setupMainWindowGUIMisc() {
        delay(400);
        view.setMainWindowGUIMisc();
    }

    @Override
    protected void configureWindow(Window root) {
        root.addWindowListener(new myWindowClosingListener(root));
    }

    /**
     * Handles the main frame's close: hides it, stops the database, then finishes downloads.
     */
    class myWindowClosingListener extends WindowAdapter {

        Window root = null;

        public myWindowClosingListener(Window root) {
            this.root = root;
        }

        @Override
        public void windowClosing(WindowEvent e) {
            String closedWindow = e.getWindow().getName();
            // Only the window named mainFrame triggers shutdown; other windows close normally.
            if ("mainFrame".equals(closedWindow)) {
                e.getWindow().setVisible(false);
                try {
                    CONFIG.shutdownDB();
                    clientController.finishDownloads();
                } catch (Exception ex) {
                    return;
                } finally {
                    // The finally block runs even after the return in the catch, so the JVM exits
                    // whether or not shutdown or finishing downloads failed.
                    System.exit(0);
                }
            }
        }
    }

    /**
     * For each configured monitor ID, it refreshes the watcher if one is already running and
     * starts a new one otherwise. IDs no longer present in the configuration are not touched here.
     */
    private void updateAllWatchersConfig(ConfigHandler config) {
        MonitorConfig monitorConfig = null;
        if (watchers == null) {
            watchers = new HashMap<String, WatcherConfig>();
        }
        Map<String, MonitorConfig> mapConfigs = config.getAllConfigs();
        Set<String> keyset = mapConfigs.keySet();
        Iterator<String> keyIt = keyset.iterator();
        while (keyIt.hasNext()) {
            String monitorID = keyIt.next();
            monitorConfig = config.getMonitor(monitorID);
            if (watchers.containsKey(monitorID)) {
                WatcherConfig conf = watchers.get(monitorID);
                conf.update();
            } else {
                startMonitor(monitorConfig);
            }
        }
    }

    public void newWatcher(List<Map> watchersConfig) {
    }

    /**
     * Returns whether the port was free, not whether the server came up. If the port is taken,
     * nothing is started and false is returned; otherwise it starts the server, creates the tables
     * and purges the watcher, split-file and current-file tables.
     */
    public boolean initializeDB(String[] args) {
        log.debug("Inicializando base de datos");
        boolean isPortAbailable = checkPort();
        if (isPortAbailable) {
            try {
                // A RuntimeException from the server start is logged, and table creation is still
                // attempted afterwards.
                Server.main(args);
                log.info("Base de datos inicializada en el puerto: " + CONFIG.DB_PORT);
            } catch (RuntimeException e) {
                log.error("No se pudo inicializar la base de datos", e);
            }
            Connection conn = null;
            try {
                conn = CONFIG.doConnection2(conn);
                CONFIG.createTablesIfNotExist(conn);
            } catch (SQLException e) {
                log.error("Error al crear tablas locales en HSQLDB", e);
            } finally {
                // Runs in finally so the connection is closed even when table creation throws.
                CONFIG.releaseDBConnection(conn);
            }
            CONFIG.purgeDBWatcherTable();
            CONFIG.purgeCurrentSplitFilesTable();
            CONFIG.purgeCurrentFilesTable();
        }
        return isPortAbailable;
    }

    /**
     * checkPort tests the port currently in CONFIG.DB_PORT before that value is overwritten with
     * dbPort. The old server is then shut down, with errors only logged, and the data source is
     * pointed at the new port. The server is then restarted with arguments built from the new
     * port.
     */
    public boolean changeDBPort(int dbPort) {
        boolean success = true;
        log.info("Cambiando el puerto de la base de datos a " + dbPort);
        if (checkPort()) {
            CONFIG.DB_PORT = dbPort;
            try {
                CONFIG.shutdownDB();
            } catch (SQLException e) {
                log.debug("Error al cambiar el puerto de la base de datos ", e);
            } catch (NullPointerException e) {
                log.debug("Error al cambiar el puerto de la base de datos ", e);
            }
            CONFIG.updateLocalDataSource(dbPort);
            clientController.addToMainLog("Reiniciando base de datos");
            Server.main(CONFIG.getDBArgsWithPort());
            log.info("Base de datos inicializada en el puerto: " + dbPort);
        } else {
            success = false;
            log.error("No se pudo cambiar la base de datos al puerto:" + dbPort);
        }
        return success;
    }

    /**
     * An IllegalArgumentException from the port check is logged and treated as an unavailable
     * port. The 800 ms pause happens on every call, and the main log gets a notice whenever the
     * port is unavailable.
     */
    private boolean checkPort() {
        boolean response = false;
        try {
            response = CONFIG.isPortAvailable(CONFIG.DB_PORT);
        } catch (IllegalArgumentException e) {
            log.error("IllegalArgumentException", e);
        }
        // The Long is unboxed into delay's long parameter.
        delay(new Long(800));
        if (!response) {
            clientController.addToMainLog("Parece que ya hay otra aplicación usando el puerto " + CONFIG.DB_PORT);
        }
        return response;
    }

    /**
     * Waits on this instance's monitor, which is why the method is synchronized. The lock is
     * released while waiting, and the wait can end early on a notify to this app or on
     * interruption, which is only logged.
     */
    public synchronized void delay(long milliSeconds) {
        try {
            this.wait(milliSeconds);
        } catch (IllegalMonitorStateException e) {
            log.error("IllegalMonitorStateException", e);
        } catch (IllegalArgumentException e) {
            log.error("IllegalArgumentException", e);
        } catch (InterruptedException e) {
            log.error("InterruptedException", e);
        }
    }

    public static void setParent(ERPClientAppLauncher launcher) {
        ERPClientApp.launcher = launcher;
    }

    public ConfigHandler getConfig() {
        return config;
    }

    /**
     * Swaps the shared configuration and pushes it to the controller, then refreshes the main
     * window through the application singleton. Unlike updateConfig, it leaves running watchers
     * untouched.
     */
    public void setConfig(ConfigHandler conf) {
        config = conf;
        if (clientController != null) {
            clientController.setConfig(conf);
        }
        getApplication().setupMainWindowGUIMisc();
    }

    public void addToMainLog(String msg) {
        if (clientController != null) {
            clientController.addToMainLog(msg);
        }
        log.debug("Message to MainLog - " + msg);
    }

    /**
     * Reconciles the watchers against the new configuration before the controller sees it, then
     * refreshes the main window.
     */
    public void updateConfig(ConfigHandler config) {
        this.config = config;
        updateAllWatchersConfig(config);
        if (clientController != null) {
            clientController.setConfig(config);
        }
        getApplication().setupMainWindowGUIMisc();
    }

    public void setProxySettings() {
    }

    /**
     * A monitor with no watcher configuration is logged and skipped. Only watchers whose start
     * returns true are stored, and starting the same ID again overwrites its map entry.
     */
    private void startMonitor(MonitorConfig monConf) {
        if (watchers == null) {
            watchers = new HashMap<String, WatcherConfig>();
        }
        WatcherConfig watcherConf = monConf.getWatcherConfig();
        if (watcherConf == null) {
            log.error("Configuración de monitoreo faltante para el monitor: " + monConf.getMonitorID());
            return;
        }
        boolean started = watcherConf.start(monConf);
        if (started) {
            watchers.put(monConf.getMonitorID(), watcherConf);
        }
    }

    private boolean isDirFreeToWatch(final File dir) throws IOException {
        return true;
    }

    /**
     * An already-set configuration is kept, but the monitors iterated are those of the argument. A
     * controller is created only if none exists yet.
     */
    public void startAllMonitors(ConfigHandler config) {
        if (this.config == null) {
            this.config = config;
        }
        if (clientController == null) {
            clientController = new ERPClientController(view, config, true);
        }

        Map allConfigs = config.getAllConfigs();
        Set<String> set = allConfigs.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String monitorID = it.next();
            MonitorConfig monConfig = (MonitorConfig) allConfigs.get(monitorID);
            startMonitor(monConfig);
        }
    }

    /**
     * A convenient static getter for the application instance.
     *
     * @return the instance of ERPClientApp
     */
    public static ERPClientApp getApplication() {
        return Application.getInstance(ERPClientApp.class);
    }

    /**
     * The message must be a String, since it is cast before being passed on. Nothing happens
     * before the view exists.
     */
    public void appendToLogWindow(Object message) {
        if (view != null) {
            view.addToLogWindow((String) message);
        }
    }

    public void requestSetSystemTrayIcon() {
    }

    public void setSystemTrayIcon() {
    }

    class myActionListenerclass implements ActionListener {

        TrayIcon trayIcon = null;

        public void actionPerformed(ActionEvent e) {
        }

        public myActionListenerclass(TrayIcon trayIcon) {
            this.trayIcon = trayIcon;
        }
    }

    class myExitingActionListener implements ActionListener {

        TrayIcon trayIcon = null;

        public void actionPerformed(ActionEvent e) {
        }

        public myExitingActionListener(TrayIcon trayIcon) {
            this.trayIcon = trayIcon;
        }
    }

    /**
     * Reopening from the tray calls startup again. This reuses the static view but builds a new
     * controller and repeats database and monitor initialization.
     */
    class myOpenInterfaceActionListener implements ActionListener {

        TrayIcon trayIcon = null;

        public void actionPerformed(ActionEvent e) {
            startup();
        }

        public myOpenInterfaceActionListener(TrayIcon trayIcon) {
            this.trayIcon = trayIcon;
        }
    }
}
