/*
 * Starts the remote ERP client either as a console service or as the desktop application, and
 * handles command-line housekeeping such as creating or cleaning configuration. main parses the
 * command line, sets up the log4j appenders and applies the switches and commands, then calls
 * run(String[]), which loads the XML configuration. In console mode it creates the controller,
 * starts the local HSQLDB server if its port is free, and starts this thread, whose run() starts
 * the monitors. Otherwise control passes to ERPClientApp.launch. Static state such as cmdHandler,
 * CONFIG_FILE, globalDBArgs and CONFIG's settings is shared between these steps, so the call order
 * in main matters.
 */
package s.f.erp.remote.client;

import com.solucionfactible.cmd.Command;
import com.solucionfactible.cmd.CommandHandler;
import com.solucionfactible.cmd.CommandName;
import com.solucionfactible.cmd.SwitchName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.hsqldb.Server;
import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import s.f.erp.remote.client.config.ConfigHandler;
import s.f.erp.remote.client.config.EmailLoggingConfig;
import s.f.erp.remote.client.logging.ERPClientRollingFileAppender;
import s.f.erp.remote.client.logging.LoggingCorrectResultFilter;
import s.f.erp.remote.client.logging.LoggingFilter;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.util.InvalidDataException;
import s.f.util.Utils;
import s.f.util.xml.XMLUtils;

/**
 * Extends Thread so that start() in console mode runs the monitors on a separate thread; the
 * instance is also the monitor object that delay waits on.
 */
public class ERPClientAppLauncher extends Thread {
    
    // Instances

    private ConfigHandler config = null;
    /**
     * Controller used in console mode; checkPort writes to its main log, so it must be set before
     * initializeDB runs.
     */
    ERPClientController clientController = null;
    /**
     * HSQLDB argument pair built by setPort from the port command; it is an empty array when the
     * port value could not be parsed.
     */
    static String[] globalDBArgs = null;
    
    //setup the log
    final static Logger log = org.apache.log4j.Logger.getLogger(ERPClientAppLauncher.class);
    
    /**
     * Nombre del properties para el configurador de log4j
     */
    protected final static String LOG_PROPERTIES_FILE = "log4j";
    
    /**
     * Path given with the config-file command; it stays null unless handleCommands accepted an
     * existing regular file, and loadConfig reads it later.
     */
    private static String CONFIG_FILE = null;
    public static boolean useCharString = false;
    /**
     * Parsed command line, assigned at the start of main; initializeLogger and handleCommands read
     * it, so they must not run before it is set.
     */
    private static CommandHandler cmdHandler = null;

    // Constructor
    public ERPClientAppLauncher() {
    }

    // Properties
    /**
     * Obtiene la configuración de este Thread
     * @return ConfigHandler
     */
    public ConfigHandler getConfig() {
        return config;
    }

    /**
     * Procesa el archivo de configuración y asigna los valores de config a este ConfigHandler (ver config),
     * inicializa el log con los datos contemplados en la etiqueta log del archivo de configuración leido
     * @return ConfigHandler
     */
    public static ConfigHandler loadConfig() {
        // Chooses the file, parses it as XML and applies the logging parts first, so later
        // messages, including those from the full configuration load, already use the email and
        // debug settings. When reading fails outside console mode, the returned ConfigHandler is
        // the freshly created one without the file's values.
        File cFile;
        
        String pathToFile = Utils.cleanString(CONFIG_FILE).trim();

        // If Utils.isParameterValid rejects the cleaned path, the default file from CONFIG is used
        // instead.
        if(!Utils.isParameterValid(pathToFile)) {
            cFile = CONFIG.getConfigFile();
        } else {
            cFile = new File(pathToFile);
        }
        
        log.info(String.format("Leyendo configuración: \"%s\"", cFile));
        
        
        
        ConfigHandler config = new ConfigHandler();
        try {
            Document doc = XMLUtils.loadXML(new FileInputStream(cFile));
            
            //configura el log con las opciones leidas de log tag
            EmailLoggingConfig emailLog = config.loadLoggingConfig(doc);
            // Email logging works on the ERPClientLog appender, which initializeLogger must
            // already have added.
            if(emailLog != null) configureEmailLogger(emailLog);
            
            //carga el nivel de los logs
            ConfigHandler.LOG_LEVEL logLevel = config.loadLogLevel(doc);
            // Only DEBUG changes anything here; any other level keeps the INFO level set in
            // initializeLogger, or the level chosen on the command line.
            if(logLevel == ConfigHandler.LOG_LEVEL.DEBUG) {
                setDebugLogger();
            }

            //carga todo el archivo de configuracion
            config.loadConfig(doc);
            ERPClientAppLauncher.log.debug("Se ha terminado de leer la configuración");
        } catch (InvalidDataException e) {
            ERPClientAppLauncher.log.debug("Error cargando el archivo de configuración ", e);
            ERPClientAppLauncher.log.info("Error cargando el archivo de configuración " + cFile.toString());
            // In console mode the process ends here, since printUsage terminates it after printing
            // the options.
            if(CONFIG.CONSOLE_MODE) {
                ERPClientAppLauncher.log.fatal("No se puede cargar la configuración. No existe o no es un archivo regular: " + cFile.getPath());
                ERPClientAppLauncher.log.info("EJECUTE: --create-config para obtener un archivo de configuración limpio");
                ERPClientAppLauncher.log.info("LA APLICACIÓN TERMINARÁ AHORA");
                ERPClientAppLauncher.printUsage();
                System.exit(0);
            }
        } catch (FileNotFoundException e) {
            ERPClientAppLauncher.log.debug("No se puede cargar la configuración. No existe o no es un archivo regular ", e);
            ERPClientAppLauncher.log.error("No se puede cargar la configuración. No existe o no es un archivo regular " + cFile.getPath());
            // A missing file gets the same console-mode handling as unreadable content, but is
            // logged at error level in every mode.
            if(CONFIG.CONSOLE_MODE) {
                ERPClientAppLauncher.log.fatal("No se puede cargar la configuración. No existe o no es un archivo regular: " + cFile.getPath());
                ERPClientAppLauncher.log.info("EJECUTE: --create-config para obtener un archivo de configuración limpio");
                ERPClientAppLauncher.log.info("LA APLICACIÓN TERMINARÁ AHORA");
                ERPClientAppLauncher.printUsage();
                System.exit(1);
            }
        }

        return config;
    }
    
    /**
     * Entry point after command handling: prints the build banner, loads configuration, then
     * branches on CONFIG.CONSOLE_MODE, which the console switch sets.
     */
    public void run(String[] args) throws InvalidDataException {
        this.printAppData();
        
        this.config = loadConfig();
        
        if(CONFIG.CONSOLE_MODE) {
            try {
                // One controller instance is stored both on this launcher and on the application
                // object.
                clientController = ERPClientApp.getApplication().clientController = new ERPClientController(null, config, false);
                // Must come after the controller is set, because checkPort may write to its main
                // log; the port-aware argument array comes from CONFIG.
                this.initializeDB(CONFIG.getDBArgsWithPort());
                // Thread.start runs run() on a new thread, which starts all monitors with the
                // configuration loaded above.
                this.start();
            } catch(RuntimeException e) {
                ERPClientAppLauncher.log.error("No se pudo inicializar la base de datos, la aplicación terminará ahora.", e);
                System.exit(0);
            }
        } else {
            // The launcher is passed to ERPClientApp before launch, and the original command-line
            // arguments are forwarded unchanged.
            ERPClientApp.setParent(this);
            ERPClientApp.launch(ERPClientApp.class, args);
        }
    }
    
    /**
     * Returns whether the database port was free. Only then does it start the HSQLDB server,
     * create missing tables and purge three working tables; when the port is taken, nothing is
     * started or purged and false is returned.
     */
    public boolean initializeDB(String[] args) {
        ERPClientAppLauncher.log.debug("Inicializando base de datos");
        boolean isPortAbailable = this.checkPort();
        //si el puerto está libre se inicia el servidor de base de datos local
        if(isPortAbailable) {
            try {
                // A failure to start the server is only logged; table creation is still attempted
                // afterwards.
                Server.main(args);
                ERPClientAppLauncher.log.info("Base de datos inicializada en el puerto: " + CONFIG.DB_PORT);
            } catch(RuntimeException e) {
                ERPClientAppLauncher.log.error("No se pudo inicializar la base de datos", e);
            }
            //> Se crean las tablas de la base de datos local si es que no existen
            Connection conn = null;
            // The connection is released in finally, so it is given back even when table creation
            // throws SQLException.
            try {
                conn = CONFIG.doConnection2(conn);
                CONFIG.createTablesIfNotExist(conn);
            } catch (SQLException e) {
                log.error("Error al crear tablas locales en HSQLDB", e);
            } finally {
                CONFIG.releaseDBConnection(conn);
            }
            // These purges run on every start with a free port, so the watcher, split-file and
            // current-file tables begin each session empty.
            CONFIG.purgeDBWatcherTable();
            CONFIG.purgeCurrentSplitFilesTable();
            CONFIG.purgeCurrentFilesTable();
        } 
        return isPortAbailable;
    }
    
    /**
     * Returns false both when the port is taken and when CONFIG rejects the port with
     * IllegalArgumentException; in either case a notice goes to the controller's main log.
     */
    private boolean checkPort() {
        boolean response = false;
        try {
            response = CONFIG.isPortAvailable(CONFIG.DB_PORT);
            
        } catch(IllegalArgumentException e) {
            ERPClientAppLauncher.log.error("IllegalArgumentException", e);
        }
        
        // Pauses 800 ms after the check whatever its result; the boxed Long is unboxed for
        // delay(long).
        this.delay(new Long(800L));
        
        if(!response) {
            clientController.addToMainLog("Parece que ya hay otra aplicación usando el puerto " + CONFIG.DB_PORT);
        }
        
        return response;
    }
    
    /**
     * Synchronized because Object.wait requires holding this object's monitor; it returns after
     * the timeout or an earlier notify, and an interruption only ends the wait early and is
     * logged.
     */
    public synchronized void delay(long milliSeconds) {
        try {
            this.wait(milliSeconds);
        }catch(IllegalMonitorStateException e) {
            ERPClientAppLauncher.log.error("IllegalMonitorStateException", e);
        } catch(IllegalArgumentException e) {
            ERPClientAppLauncher.log.error("IllegalArgumentException", e);
        } catch (InterruptedException e) {
            ERPClientAppLauncher.log.error("InterruptedException", e);
        }
    }
    
    /**
     * Body of the thread started in console mode; config must already have been loaded by
     * run(String[]).
     */
    @Override
    public void run() {
        ERPClientApp.getApplication().startAllMonitors(config);
    }
    
    /**
     * Delegates shutdown to ERPClientUtils.exitApp.
     */
    public static void stopService() {
        ERPClientUtils.exitApp();
    }

    /**
     * Activa el envío de email en el appender ERPClientLog
     */
    private static void configureEmailLogger(EmailLoggingConfig logEmail) {
        if(logEmail != null) {
            // Looks up the appender by the name initializeLogger gave it and casts it, so that
            // appender must already exist.
            if(logEmail.isActive()) {
                log.debug("=========> El envio de email está activado");
                ((ERPClientRollingFileAppender) Logger.getRootLogger().getAppender("ERPClientLog")).turnOnEmailLogging(logEmail);
            } else {
                log.debug("==========> El envio de email está desactivado");
            }
        }
    }
    
    /**
     * Sets the root level to DEBUG and gives both the file and console appenders a detailed layout
     * with class, line and thread, plus a LoggingFilter. Both named appenders must already exist,
     * which is why main calls initializeLogger before handleCommands.
     */
    private static void setDebugLogger() {
        ERPClientAppLauncher.log.info("Inicializando el log en modo DEBUG");
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(Level.DEBUG);
        PatternLayout pl = new PatternLayout("%d [%-5p] (%c:%L) [%tthread] - %m%n");
        rootLogger.getAppender("ERPClientLog").setLayout(pl);
        rootLogger.getAppender("ERPClientLog").addFilter(new LoggingFilter());
        rootLogger.getAppender("CONSOLE").setLayout(pl);
        rootLogger.getAppender("CONSOLE").addFilter(new LoggingFilter());
    }
    
    /**
     * The print polling property is changed only when os.name contains linux.
     */
    private static void loadEspecialProperties() {
        String osName = System.getProperty("os.name").toLowerCase();
        if(osName.contains("linux")) {
            System.setProperty("sun.java2d.print.polling", "false");
        }
    }
    
    /**
     * Asigna el autenticador para el proxy
     * @param user
     * @param pass
     */
    private static void setAutenticator(String user, String pass) {
        // Copied into final locals so the anonymous Authenticator can capture them.
        final String authUser = user;
        final String authPassword = pass;

        // Installs a JVM-wide default authenticator that answers every authentication request with
        // the same user and password.
        Authenticator.setDefault(
           new Authenticator() {
              @Override
              public PasswordAuthentication
                 getPasswordAuthentication( ) {
                    return new PasswordAuthentication(
                       authUser, authPassword.toCharArray( ));
                 }
           }
        );
        // The same credentials are also published as system properties for both HTTP and HTTPS
        // proxies.
        System.setProperty("http.proxyUser", authUser);
        System.setProperty("http.proxyPassword", authPassword);
        System.setProperty("https.proxyUser", authUser);
        System.setProperty("https.proxyPassword", authPassword);
    }
    
    /**
     * Fixed order: parse the command line, create the loggers, apply commands, set system and
     * Swing properties, then run the launcher. Several commands end the process inside
     * handleCommands, so the later steps never run for them.
     */
    public static void main(String[] args) {
        // Sets the list delimiter for Commons Configuration objects created afterwards, such as
        // the PropertiesConfiguration used in printAppData and printUsage.
        AbstractConfiguration.setDefaultListDelimiter('O');
        
        ProxySelector.getDefault();
        
        //> Inicializar el cmdHandler con los argumentos ingresados por consola
        cmdHandler = new CommandHandler(args);

        //Se configuran las propiedades del log segun los comandos recibidos
        initializeLogger();
        ERPClientAppLauncher.log.info("LOG_CORRECT test");
        
        //Se manejan los comandos ingresados por consola
        handleCommands();
        
        //Se configuran algunas propiedades especiales del sistema
        loadEspecialProperties();
        
        // Set before run(String[]) so that window mode uses the system look and feel.
        setLookAndFeel();

        try {
            // A new launcher instance is created for the run; an InvalidDataException escaping
            // from run is only logged.
            new ERPClientAppLauncher().run(args);
        } catch (InvalidDataException e) {
            ERPClientAppLauncher.log.error("Error al lanzar la aplicación", e);
        }
        
        
    }
    
    /**
     * Each switch or command is checked in turn. Help, clean and create-config end the process, so
     * anything checked after them is not applied in that run.
     */
    private static void handleCommands() {
        Command command = null;
        // With debug chosen, the later console-mode check sees debug already enabled and keeps the
        // detailed console layout.
        if(cmdHandler.getCommand(SwitchName.CMD_DEBUG)) {
            //se actualizan las propiedades del logger si se eligió debug
            setDebugLogger();

            ERPClientAppLauncher.log.info("Nivel de log: DEBUG activado");
        }
        // Console mode is recorded in CONFIG, where run(String[]) and loadConfig read it.
        if(cmdHandler.getCommand(SwitchName.CMD_CONSOLE)) {
            CONFIG.CONSOLE_MODE = true;
            
            //re configurar el logger si no se esta en modo debug
            if(!Logger.getRootLogger().isDebugEnabled()) {
                // Without the debug switch, console mode still raises the root level to DEBUG and
                // adds the filters, then shortens console output to date and message; the file
                // appender keeps the detailed layout.
                setDebugLogger();
            
                //// modificar formato de presentación para hacerla más limpia
                String pattern = "%d - %m%n"; // Beautify the console.
                Logger rootLogger = Logger.getRootLogger();
                rootLogger.getAppender("CONSOLE").setLayout(new PatternLayout(pattern));
            }
        }
        // printUsage exits, so nothing after this runs when help is requested.
        if(cmdHandler.getCommand(SwitchName.CMD_HELP)) {
            ERPClientAppLauncher.printUsage();
        }
        // Deletes the local database files and exits with status 0 without starting the
        // application.
        if(cmdHandler.getCommand(SwitchName.CMD_CLEAN)) {
            ERPClientAppLauncher.removeAllConfigFiles();
            System.exit(0);
        }
        //comando de port secundario
        if((command = cmdHandler.getCommand(CommandName.CMD_PORT)) != null) {
            // Sets CONFIG.DB_PORT and globalDBArgs from the command's value.
            ERPClientAppLauncher.setPort(command);
        }
        //comando de proxy user y proxy password
        command = cmdHandler.getCommand(CommandName.CMD_PROXY_USER);
        // User and password must both be given; with only one of them, no authenticator is
        // installed.
        Command aux = cmdHandler.getCommand(CommandName.CMD_PROXY_PASS);
        if(command != null && aux != null) {
            ERPClientAppLauncher.log.debug("Setting proxyAutenticator.");
            ERPClientAppLauncher.setAutenticator(command.getValue(), aux.getValue());
        }
        
        //comando de port
        if((command = cmdHandler.getCommand(CommandName.CMD_PORT)) != null) {
            ERPClientAppLauncher.setPort(command);
        }
        
        //comando de creación de configuración
        if((command = cmdHandler.getCommand(CommandName.CMD_CREATE_CONFIG)) != null) {
            // A command without a value passes null, which generateConfig replaces with the
            // default config path. The finally block exits with status 0 whether or not the file
            // was written.
            try {
                String path = command.getValue();
                generateConfig(path);
            } catch (InvalidDataException e) {
                log.error("Error al crear el archivo de configuración " + e.getMessage());
            } finally {
                System.exit(0);
            }
        }
        
        //comando de configuración del archivo de configuración
        if((command = cmdHandler.getCommand(CommandName.CMD_CONFIG_FILE)) != null) {
            try {
                File f = new File(command.getValue());
                // Only an existing regular file is accepted; a directory or missing path exits
                // with status 0.
                if(f.exists() && f.isFile()) {
                     // Both the static path and CONFIG's file are set, so loadConfig and later
                     // calls to CONFIG.getConfigFile see the same file.
                     CONFIG_FILE = command.getValue();
                     CONFIG.setConfigFile(f); //la ruta con el nombre del archivo
                } else {
                    log.error("Archivo de configuración " + StringUtils.stripToEmpty(command.getValue()) + " inválido, cerrando programa");
                    System.exit(0);
                }
            } catch (Exception e) {
                log.error("Archivo de configuración  " + StringUtils.stripToEmpty(command.getValue()) + " inválido, cerrando programa");
                log.debug("Archivo de configuración  " + StringUtils.stripToEmpty(command.getValue()) + " inválido, cerrando programa", e);
                System.exit(0);
            }
        }
    }
    
    /**
     * Asigna el puerto a la base de datos HSQLDB
     * @param port Comando a extraer la información del port
     */
    private static void setPort(Command port) {
        // Collects the HSQLDB argument pair of command name and value.
        Collection<String> dbArgs = new ArrayList<>();
        String[] _dbArgs = new String[dbArgs.size()];
        try {
            // Example: value 9002 sets DB_PORT to 9002, PORT_COMMAND_SET to true and the list to
            // the command name followed by 9002. A value like abc throws NumberFormatException, so
            // neither field changes and the list stays empty.
            CONFIG.DB_PORT = Integer.parseInt(port.getValue());
            CONFIG.PORT_COMMAND_SET = true;
            dbArgs.add(port.getName());
            dbArgs.add(port.getValue());
        } catch(Exception e) {
            ERPClientAppLauncher.log.error("Fué imposible interpretar el número de puerto: " + port.getValue());
            ERPClientAppLauncher.log.debug("Fué imposible interpretar el número de puerto: " + port.getValue(), e);
        }
        
        // toArray returns a new array sized to the list when the given one is too small, so
        // globalDBArgs ends up with zero or two elements.
        _dbArgs = dbArgs.toArray(_dbArgs);
        
        ERPClientAppLauncher.globalDBArgs = _dbArgs;
    }
    
    /**
     * Logs a banner with the title and version read from the properties resource on the classpath;
     * if the resource is missing, the error is logged and the banner is still closed.
     */
    public static void printAppData() {
        PropertiesConfiguration appConfig = null;
        //Getting build version
        String props = "s/f/erp/remote/client/resources/ERPClientApp.properties";
        log.info("");
        log.info("= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =");
        try {
            appConfig = new PropertiesConfiguration(props);
            log.info(String.format("%s Versión %s", appConfig.getString("Application.title") , appConfig.getString("Application.version")));
        } catch(Exception e) {
            log.error(String.format("Error al buscar el recurso %s",props), e);
        }
        log.info("= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =");
    }
    
    /**
     * Writes the example configuration from ConfigHandler to path; an error from writeConfig is
     * logged here and not passed on.
     */
    public static void generateConfig(String path) throws InvalidDataException {
        // Example: with no path given, the file goes to CONFIG's config file location.
        if(path == null) {
            path = CONFIG.getConfigFile().getAbsolutePath();
        }
        File f = new File(path);
        try {
            Document doc = ConfigHandler.getExampleConfig();
            String name = writeConfig(doc, f);
            log.info("Se creó un archivo de configuración limpio: " + name);
        } catch (InvalidDataException e) {
            log.error("No se pudo crear un archivo de configuración limpio " + e.getMessage());
            log.debug("No se pudo crear un archivo de configuración limpio ", e);
        }
    }
    
    /**
     * Writes doc to path and returns the path actually written, which can differ from the
     * argument.
     */
    public static String writeConfig(Document doc, File path) throws InvalidDataException {
        // A null example document is reported as InvalidDataException before any file is touched.
        if(doc == null) {
            throw new InvalidDataException("No se pudo generar un documento limpio de configuración.");
        }
        //escribe el archivo a partir del nombre completo de archivo  
        XMLOutputter xmlout = new XMLOutputter(Format.getPrettyFormat());
        Format f = xmlout.getFormat();
        // Empty elements are written as an opening and closing tag pair instead of a self-closed
        // tag.
        f.setExpandEmptyElements(true);
        // Uses the platform line separator instead of the pretty format's default.
        f.setLineSeparator(System.getProperty("line.separator"));
        xmlout.setFormat(f);
        try {
            // Example: given the directory /tmp, the file is written inside /tmp under the default
            // config file name from CONFIG.
            if(path.isDirectory()) {
                String name = CONFIG.getConfigFile().getName();
                path = new File(path, name);
            }
        } catch (Exception e) {
            log.error("Error al crear archivo en la ruta " + path + " | " + e.getMessage());
            // If checking the path throws, the default config file is used instead.
            path = CONFIG.getConfigFile();
        }
        try
        {
            // try-with-resources closes the stream even when output throws; any exception is
            // rethrown as InvalidDataException carrying the original message.
            try (FileOutputStream fos = new FileOutputStream(path)) {
                xmlout.output(doc, fos);
                fos.flush();
            }
        }
        catch(Exception e)
        {
            log.debug("Problemas al escribir la configuración", e);
            throw new InvalidDataException("Problemas al escribir la configuración " + e.getMessage());
        }
        return path.toString();
    }
    
    /**
     * Called before handleCommands. Adds three root appenders named CONSOLE, ERPClientLog and
     * ERPClientLogCorrect; setDebugLogger and configureEmailLogger find them by these names.
     */
    public static void initializeLogger() {
        // This flag is passed to both file appenders.
        boolean logStaticDate = cmdHandler.getCommand(SwitchName.CMD_LOG_STATIC_DATE);
        
        Command logRoute = cmdHandler.getCommand(CommandName.CMD_LOG_ROUTE);
        if(logRoute != null) {
            File f = new File(logRoute.getValue());
            // A file given as the log route is replaced by its parent directory; a path that does
            // not exist as a file is passed on unchanged.
            if(f.isFile()) {
                f = f.getParentFile();
            }
            CONFIG.setLogsPath(f);
        }
        
        // INFO stays the level until the debug switch, console mode or a DEBUG level in the config
        // file raises it.
        Logger.getRootLogger().setLevel(Level.INFO);
        
        ConsoleAppender console = new ConsoleAppender(new PatternLayout("%d - %m%n"));
        console.setName("CONSOLE");
        console.addFilter(new LoggingFilter());
        Logger.getRootLogger().addAppender(console);
        
        try {
            // The log file path is read from CONFIG after the log route above has been applied. If
            // creating the appender fails, only a stack trace is printed and startup continues.
            ERPClientRollingFileAppender erpLogger = new ERPClientRollingFileAppender(CONFIG.getLogFile(), logStaticDate);
            erpLogger.addFilter(new LoggingFilter());
            erpLogger.setName("ERPClientLog");
            Logger.getRootLogger().addAppender(erpLogger);
        } catch(IOException e) {
            System.out.println("Error al inicializar el ERPLogger");
            e.printStackTrace();
        }
        
        try {
            // This appender filters with LoggingCorrectResultFilter rather than the LoggingFilter
            // used by the other two.
            ERPClientRollingFileAppender erpCorrectAppender = new ERPClientRollingFileAppender(CONFIG.getCorrectLogFile(), logStaticDate);
            erpCorrectAppender.addFilter(new LoggingCorrectResultFilter());
            erpCorrectAppender.setName("ERPClientLogCorrect");
            Logger.getRootLogger().addAppender(erpCorrectAppender);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Any failure to set the system look and feel is printed to standard error, and the default
     * look and feel stays in place.
     */
    private static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException e) {
            System.err.print("UnsupportedLookAndFeelException" + e.getMessage());
        } catch (ClassNotFoundException e) {
            System.err.print("ClassNotFoundException" + e.getMessage());
        } catch (InstantiationException e) {
            System.err.print("InstantiationException" + e.getMessage());
        } catch (IllegalAccessException e) {
            System.err.print("IllegalAccessException" + e.getMessage());
        }
    }

    private static void removeAllConfigFiles() {
        File[] files = CONFIG.getAppHomeDir().listFiles();
        //listado de los archivos a borrar
        List<String>dFiles = new ArrayList<>();
        // Entries are matched by exact, case-sensitive name through List.contains.
        dFiles.add("erpclientdb.tmp");
        dFiles.add("erpclientdb.log");
        dFiles.add("erpclientdb.properties");
        dFiles.add("erpclientdb.script");
        dFiles.add("erpclientdb.lck");
        dFiles.add("erpclientdb.data");
        
        // Only the files listed above are deleted, and only if they sit directly in the
        // application home directory.
        log.info("Eliminando todos los archivos de configuración (no incluye config.xml)");
        
        //recorre todos los archivos de la ruta de la aplicación
        for(File fi : files) {
            //borrar los archivos en caso de encontrar el indicado por el arreglo dFiles
            if(fi.exists() && dFiles.contains(fi.getName())) {
                try {
                    log.info("Eliminando " + fi.getName());
                    // The boolean result of delete is not checked; only a SecurityException is
                    // logged.
                    fi.delete();
                } catch(SecurityException e) {
                    log.error(String.format("No se pudo borrar el archivo %s", fi.getName()), e);
                }
            }
        }
    }
    
    /**
     * Imprime en pantalla las opciones con la que se puede ejecutar la aplicación
     */
    public static void printUsage() {
        // Prints the title and version, the switch and command names, then fixed descriptions, and
        // ends the process.
        String props = "s/f/erp/remote/client/resources/ERPClientApp.properties";

        System.out.println("");
        System.out.println("= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = \n");
        try {
            PropertiesConfiguration appConfig = new PropertiesConfiguration(props);
            System.out.println(String.format("%s Versión %s", appConfig.getString("Application.title") , appConfig.getString("Application.version")));
        } catch(Exception e) {
            //no carga el properties
            log.error(String.format("Error al buscar el recurso %s",props), e);
        }
        System.out.println("Parámetros opcionales");
        // Arrays.toString separates names with commas; each comma becomes a line break so every
        // name starts a new line.
        System.out.println("Switches: " + "\n" + Arrays.toString(SwitchName.values()).replace(",", "\n"));
        System.out.println("Comandos: " + "\n" +Arrays.toString(CommandName.values()).replace(",", "\n"));
        System.out.println("Descripción:");
        System.out.println("\t-cf, --config-file <ruta>     Usar archivo de configuración en la ruta especificada.");  //enviar ruta y nombre del archivo de configuración
        System.out.println("\t-c, --console                 Ejecutar en modo consola");
        System.out.println("\t-h, --help                    Muestra la información sobre los parámetros opcionales disponibles ");
        System.out.println("\t-p, --port <puerto>           Especificar el puerto en el que se ejecutará el servidor de base de datos");
        System.out.println("\t--clean                       Elimina todos los archivos de configuración de base de datos");
        System.out.println("\t-cc, --create-config <ruta>   Crea un archivo de configuración con todos los valores requeridos \n\t                                       para configurar el sistema manualmente, si no se especifica un nombre de \n\t                                       archivo se creará por default como: \"config.xml\" en el directorio actual");
        System.out.println("\t-d, --debug                   Activa el nivel DEBUG de logging de la aplicación\n");
        System.out.println("= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = \n");
        // Always exits with status 0, so every caller, including loadConfig and the help switch,
        // ends here.
        System.exit(0);
    }
}
