/*
 * Edits the named monitor configurations of the ERP client in a tabbed Swing dialog and writes
 * them through a ConfigHandler. The constructor builds the widgets. It then either asks for a new
 * monitor's mode and name (on first boot, or when loading fails) or lists every saved monitor in
 * cbMonitorConfig and loads the first one into the form. Picking another entry in that combo
 * validates the form, stores it into the monitor being shown (in config, or in tempMonitores for
 * monitors not yet saved) and then loads the chosen one. Guardar stores the shown monitor, moves
 * every pending monitor into config, applies the database port, hands config to the application
 * and writes it. Series and design lists come from two remote web services on a background
 * executor, while a waiter thread animates the pressed button and the results are applied on the
 * event thread.
 */
package s.f.erp.remote.client.gui;

import com.solucionfactible.crm.ws.reportes.WSReporteDisenoControllerRemote;
import com.solucionfactible.crm.ws.reportes.WSReporteDisenoControllerRemoteServiceLocator;
import com.solucionfactible.crm.ws.series.WSSerieFacturaControllerRemote;
import com.solucionfactible.crm.ws.series.WSSerieFacturaControllerRemoteServiceLocator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.AuthenticationException;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.swing.AbstractCellEditor;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.Ambiente;
import s.f.erp.remote.client.config.ConfigHandler;
import s.f.erp.remote.client.config.DatabaseWatcherConfig;
import s.f.erp.remote.client.config.DirectoryWatcherConfig;
import s.f.erp.remote.client.config.DownloadsConfig;
import s.f.erp.remote.client.config.LoginConfig;
import s.f.erp.remote.client.config.Modalidad;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.config.PDFDownloadsDesignsConfig;
import s.f.erp.remote.client.config.PDFEmailDesignsConfig;
import s.f.erp.remote.client.config.PrintConfig;
import s.f.erp.remote.client.config.SendEmailConfig;
import s.f.erp.remote.client.config.WatcherConfig;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Diálogo de configuración de los monitores de la aplicación.
 */
public class ERPClientConfigDialog extends JDialog {

    private boolean DEBUG = false;
    /**
     * Section ids passed to getRemoteDisenos. The maps for RID_PDF, RID_NOMINA and
     * RID_ASIMILABLES_SUELDO are merged into disenosFactura, while RID_EMAIL alone fills
     * disenosEmail.
     */
    protected final Long RID_EMAIL = 36L;
    protected final Long RID_PDF = 20L;
    protected final Long RID_NOMINA = 122L;
    protected final Long RID_ASIMILABLES_SUELDO = 5973L;
    //<editor-fold defaultstate="collapsed" desc="Variables">
    private Ambiente PRODUCCION = Ambiente.PRODUCCION;
    /**
     * Local aliases of the two Ambiente values. The environment string below is compared against
     * their toString() both when saving and when choosing which web service URL to call.
     */
    private Ambiente TESTING = Ambiente.TESTING;
    /**
     * Operating mode of the monitor being edited. It stays null until a monitor is loaded or
     * askMonitorModeAndName sets it, and setSpecificGUIConf switches on it, so it must be set
     * before that method runs.
     */
    private Modalidad modalidad = null;
    private javax.swing.JOptionPane errorPane = null;
    /**
     * Holds every saved monitor. loadConfig() takes it from the application, or
     * loadCreateNewConfig creates an empty one on first boot. Monitors created in this dialog stay
     * out of it, in tempMonitores, until Guardar.
     */
    private ConfigHandler config = null;
    /**
     * Maps design id to description for invoice PDF designs. It is filled from the loaded
     * monitor's PdfDesigns or from the remote calls. Combos and selectors show only the
     * descriptions, and getKeyBySelectedItem maps a chosen description back to its id when saving.
     */
    private Map<Long, String> disenosFactura = null;
    /**
     * Maps design id to description for email designs. It fills cbDisenosEmail and is stored
     * unchanged into PDFEmailDesignsConfig when a GENERAR monitor is saved.
     */
    private Map<Long, String> disenosEmail = null;
    /**
     * Rebuilt on every save by getDataDownloads from the selector rows. It maps each serie to the
     * ids of its chosen PDF designs.
     */
    private Map<String, List<Long>> seriesPDF = null;
    /**
     * Rebuilt on every save by getDataSendEmail from the Envíos table. It maps each serie to one
     * design id.
     */
    private Map<String, Long> seriesEmail = null;
    /**
     * Series list last fetched by the loader thread. setPDFDesignsForDownload sorts it in place.
     */
    private ArrayList series = null;
    /**
     * Watched directory of the last directory monitor loaded into the General tab.
     */
    private String directory = "";
    /**
     * Credentials snapshot taken at load time and refreshed on tab changes.
     * tabbedPaneConfigStateChanged compares it with the fields to detect that the remote lists
     * were fetched for other credentials.
     */
    private String username = "";
    private String password = "";
    /**
     * Set by initComponents2 from the os.name property.
     */
    private boolean isWin = false;
    /**
     * Chooses setConfig over updateConfig in btnGuardarAction. It also controls how the database
     * port is validated and applied.
     */
    private boolean isFirstBoot = false;
    private String environment = PRODUCCION.toString();
    private ERPClientApp app = null;
    private Logger logger = Logger.getLogger(ERPClientConfigDialog.class);
    private javax.print.attribute.PrintRequestAttributeSet printAttrs = null;
    /**
     * ID of the monitor whose values the form shows. saveConfigState writes the form into it
     * before another monitor is loaded, isDirMonitorAlreadyUsed leaves it out of the duplicate
     * check, and getRemoteSeries falls back to its saved login.
     */
    private String currentLoadedMonitorID = null;
    /**
     * Raised by loadConfig() while it inserts monitor IDs and selects index 0. Both of these fire
     * cbMonitorConfig's action listener, which returns at once while the flag is up.
     */
    private boolean loadingConfig = false;
    /**
     * User name captured when txtUser gains focus. It is compared on focus loss to warn that
     * fetched designs may belong to the old account.
     */
    private String tempUsrName = null;
    /**
     * Fixed delay copied into both watcher configs as delayToSend. Nothing in the dialog lets the
     * user change it.
     */
    private int intDelayToSend = 4;
    /**
     * Animated icon that CFDDesignsLoaderWaiter puts on the pressed Cargar button while a load
     * runs.
     */
    private javax.swing.ImageIcon dynamicRefresh;
    /**
     * True while a designs load runs, so further reload clicks are ignored. It is raised when a
     * load starts and dropped by the waiter thread.
     */
    private boolean loadingDesigns = false;
    /**
     * Database watcher editor. It is built once and stacked under directoryPanel, and the
     * monitor-type radios toggle which of the two is visible.
     */
    private DatabaseConfigPanel databaseConfigPanel = null;
    /**
     * -1 means the slider value is saved. loadWatcherConfig stores a saved interval above the
     * slider maximum of 30 here; for example, 45 is kept and saved although the slider shows 30.
     * After that, every slider move copies the slider value here, and nothing in the dialog resets
     * it to -1.
     */
    private int manualConfInterval = -1;
    // Monitores nuevos aún no añadidos a config
    private Map<String, MonitorConfig> tempMonitores = new HashMap<String, MonitorConfig>();

    //</editor-fold>
    /**
     * Crea una nueva instancia de la interface <code>ERPClientConfigDialog</code>
     *
     * @param parent
     * @param modal
     * @param firstBoot <tt>true</tt> si aún no se configura nada, si se renderea la interface que pide al usuario
     * seleccionar un modo de operación. <tt>false</tt> si es una reconfiguracion, en tal caso, no se pedirá al usuario
     * que seleccione un modo
     */
    public ERPClientConfigDialog(java.awt.Frame parent, final boolean modal, boolean firstBoot) {
        super(parent, modal);
        // initComponents must run first, because initComponents2 reads and fills the widgets it
        // creates.
        initComponents();
        initComponents2(firstBoot);
    }

    /**
     * Finishes the setup that depends on runtime state: the OS check, the database panel, and
     * loading either a new or an existing configuration. If loading an existing configuration
     * fails, it falls back to creating a new one. Exceptions from that fallback are swallowed, so
     * the form keeps its defaults.
     */
    private void initComponents2(final boolean firstBoot) {
        /**
         * Si es el firstBoot (el primer arranque de la aplicacion)
         * no se define cual es el modo de operación,
         * esto es porque, como aun no hay ninguna configuración
         * se depende del mismo usuario para elegir un modo
         */
        isFirstBoot = firstBoot;

        // Ver si se esta ejecutando en Windows o no
        if (System.getProperty("os.name").trim().toLowerCase().contains("windows")) {
            // On Windows the numeric label next to the slider is shown. Elsewhere it stays hidden,
            // as initComponents leaves it.
            isWin = true;
            lblWindowsNumberIntervalo.setVisible(true);
        }

        // Guarded so the database panel is created and added only once, even if this method ran
        // again.
        if (databaseConfigPanel == null) {
            databaseConfigPanel = new DatabaseConfigPanel();
            if (isWin) {
                // On Windows the panel's preferred height is forced to 600 pixels and its width is
                // kept.
                Dimension d = databaseConfigPanel.getPreferredSize();
                d.setSize(d.getWidth(), 600);
                databaseConfigPanel.setPreferredSize(d);
            }
            // Replaces the GroupLayout that initComponents gave monitoresPanel with a vertical
            // BoxLayout, so the database panel can be appended below directoryPanel.
            monitoresPanel.setLayout(new BoxLayout(monitoresPanel, BoxLayout.PAGE_AXIS));
            monitoresPanel.add(databaseConfigPanel);
        }

        // First boot: no configuration exists yet, so the user is asked for the mode and name of
        // the first monitor.
        if (firstBoot) {
            try {
                // A cancelled name dialog surfaces here as InvalidDataException and is only
                // logged. The dialog then opens with no monitor registered.
                loadCreateNewConfig();
            } catch (Exception e) {
                logger.debug("Error loadCreateNewConfig ", e);
            }
        } else {
            try {
                // Reconfiguration: every saved monitor is listed and the first one is loaded. An
                // InvalidDataException from loadGeneralTab lands in the catch below.
                loadConfig();
            } catch (InvalidDataException e) {
                logger.debug("Falló la carga de la configuración", e);
                // Si la carga de la configuración falla, cargar el create-new forzadamente
                try {
                    // Forced fallback, so that a broken saved configuration still leaves the user
                    // a form for creating a new monitor.
                    loadCreateNewConfig();
                } catch (Exception ex) {
                }
            }
        }

        // Por default abrir la tabbedPaneConfig en GENERAL
        tabbedPaneConfig.setSelectedIndex(0);

        // Por default el boton "Guardar" debe ser el activo o boton con focus,
        // de modo que al darle [enter] se dispare el botón "Guardar"
        getRootPane().setDefaultButton(btnGuardar);

        // Cargar la imagen de "está cargando" utilizada posterior al click en el botón Cargar de diseños, mientras se carga
        java.awt.Image refreshImage = null;
        // Loaded once here and reused by every CFDDesignsLoaderWaiter. The static refresh-30-1.png
        // icon set on the buttons is what the waiter restores afterwards.
        java.net.URL url = getClass().getResource("/s/f/erp/remote/client/gui/resources/refresh-30.gif");
        refreshImage = java.awt.Toolkit.getDefaultToolkit().createImage(url);
        dynamicRefresh = new javax.swing.ImageIcon(refreshImage);
    }

    //<editor-fold defaultstate="collapsed" desc="Componentes Generados por el WYSIWYG">
    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every widget, wires listeners to the handler methods below, and lays out four
        // tabs plus the monitor selector combo and the Cancelar and Guardar buttons.
        chooserDescargas = new javax.swing.JFileChooser();
        chooserWatcher = new javax.swing.JFileChooser();
        btnGroupProdTest = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        btnCancelar = new javax.swing.JButton();
        btnGuardar = new javax.swing.JButton();
        tabbedPaneConfig = new javax.swing.JTabbedPane();
        jScrollPaneGeneralTab = new javax.swing.JScrollPane();
        panelTestContainer = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        txtUser = new javax.swing.JTextField();
        txtPass = new javax.swing.JPasswordField();
        rbtnProd = new javax.swing.JRadioButton();
        rbtnTest = new javax.swing.JRadioButton();
        jSeparator1 = new javax.swing.JSeparator();
        jLabel6 = new javax.swing.JLabel();
        monitoresPanel = new javax.swing.JPanel();
        directoryPanel = new javax.swing.JPanel();
        lblExt = new javax.swing.JLabel();
        txtDirProcessed = new javax.swing.JTextField();
        chBoxSinExt = new javax.swing.JCheckBox();
        jLabel3 = new javax.swing.JLabel();
        jLabel23 = new javax.swing.JLabel();
        txtDirWatcher = new javax.swing.JTextField();
        btnMover = new javax.swing.JButton();
        txtExt = new javax.swing.JTextField();
        checkEliminarArchivo = new javax.swing.JCheckBox();
        chRecursivo = new javax.swing.JCheckBox();
        btnSelectDirEnv = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        radioDirectory = new javax.swing.JRadioButton();
        radioDatabase = new javax.swing.JRadioButton();
        jPanel5 = new javax.swing.JPanel();
        intervalo = new javax.swing.JSlider();
        lblWindowsNumberIntervalo = new javax.swing.JLabel();
        jScrollPaneDescargasTab = new javax.swing.JScrollPane();
        jPanel2 = new javax.swing.JPanel();
        checkBoxDescargas = new javax.swing.JCheckBox();
        panelDescargas = new javax.swing.JPanel();
        btnRecargarSerieYDisenos1 = new javax.swing.JButton();
        cbDisenosFacturaTabDescargas = new javax.swing.JComboBox();
        jLabel11 = new javax.swing.JLabel();
        selectorScroller = new javax.swing.JScrollPane();
        designSelectorPanelDownloads = new javax.swing.JPanel();
        txtDirDescargas = new javax.swing.JTextField();
        jLabel8 = new javax.swing.JLabel();
        checkXML = new javax.swing.JCheckBox();
        checkPDF = new javax.swing.JCheckBox();
        checkImpresionAutomatica = new javax.swing.JCheckBox();
        lblImpresoraUsada = new javax.swing.JLabel();
        btnSelectPrinter = new javax.swing.JButton();
        btnSelecDirDown = new javax.swing.JButton();
        reDownPDF = new javax.swing.JCheckBox();
        jScrollPaneEnviosTab = new javax.swing.JScrollPane();
        jPanel3 = new javax.swing.JPanel();
        checkBoxEmail = new javax.swing.JCheckBox();
        panelEmail = new javax.swing.JPanel();
        jScrollPane5 = new javax.swing.JScrollPane();
        tblSerieYDisenoTabEnvios = new javax.swing.JTable();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtMensaje = new javax.swing.JTextArea();
        jLabel17 = new javax.swing.JLabel();
        sendXML = new javax.swing.JCheckBox();
        zipAttach = new javax.swing.JCheckBox();
        btnRecargarSerieYDisenos2 = new javax.swing.JButton();
        jLabel12 = new javax.swing.JLabel();
        cbDisenosFacturaTabEnvios = new javax.swing.JComboBox();
        jLabel18 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        cbDisenosEmail = new javax.swing.JComboBox();
        txtAsunto = new javax.swing.JTextField();
        reSendMessage = new javax.swing.JCheckBox();
        jPanel4 = new javax.swing.JPanel();
        jLabel13 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        txtDBPort = new javax.swing.JTextField();
        jLabel15 = new javax.swing.JLabel();
        lblCurrentPort = new javax.swing.JLabel();
        btnSetAtWinStart = new javax.swing.JButton();
        lblSetAtWinStart = new javax.swing.JLabel();
        lblSetAsWinServ = new javax.swing.JLabel();
        btnRegWinServ = new javax.swing.JButton();
        lblTitleProxy = new javax.swing.JLabel();
        jSeparator2 = new javax.swing.JSeparator();
        lblHttpPort = new javax.swing.JLabel();
        lblHttpHost = new javax.swing.JLabel();
        txtHttpPort = new javax.swing.JTextField();
        txtHttpHost = new javax.swing.JTextField();
        lblHttpsHost = new javax.swing.JLabel();
        txtHttpsHost = new javax.swing.JTextField();
        txtHttpsPort = new javax.swing.JTextField();
        lblHttpsPort = new javax.swing.JLabel();
        btnAplicarProxy = new javax.swing.JButton();
        cbMonitorConfig = new javax.swing.JComboBox();

        try {
            // Starts the downloads chooser in the working directory. Any failure is printed, and
            // the chooser keeps its default directory.
            File fi = new File(System.getProperty("user.dir"));
            chooserDescargas.setCurrentDirectory(fi);
        } catch (Exception e) {
            System.out.println("Exception " + e.getMessage());

        }

        chooserDescargas.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        chooserDescargas.setName("chooserDescargas"); // NOI18N

        try {
            // The watcher chooser starts in the canonical form of the current directory.
            // btnSelecDescargarsDir and seleccionarDirectorio later move both choosers near the
            // typed paths.
            java.io.File f = new java.io.File((new java.io.File(".").getCanonicalPath()));
            chooserWatcher.setCurrentDirectory(f);
        } catch (java.io.IOException e) {
            System.err.print("IOException " + e.getMessage());
        }

        chooserWatcher.setFileFilter(null);
        chooserWatcher.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        chooserWatcher.setName("chooserWatcher"); // NOI18N

        btnGroupProdTest.add(rbtnProd);
        btnGroupProdTest.add(rbtnTest);
        // Pruebas is preselected. Both environment radios are hidden further down and become
        // visible only through setDefaultValues.
        btnGroupProdTest.setSelected(rbtnTest.getModel(), true);

        buttonGroup2.add(radioDirectory);
        buttonGroup2.add(radioDatabase);
        // Directory watching is the default monitor type. The database panel is added later by
        // initComponents2.
        buttonGroup2.setSelected(radioDirectory.getModel(), true);

        // Closing through the window frame only disposes the dialog. It does not run the
        // confirmation in btnCancelarAction.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("SF:ERP Configuración");
        setBackground(java.awt.Color.white);
        setName("Configuración"); // NOI18N
        setResizable(false);

        // Several buttons and checkboxes take their actions from the application framework's
        // ActionMap by @Action method name. A renamed method would leave its button with no
        // action.
        ActionMap actionMap = Application.getInstance().getContext().getActionMap(ERPClientConfigDialog.class, this);
        btnCancelar.setAction(actionMap.get("btnCancelarAction")); // NOI18N
        btnCancelar.setName("btnCancelar"); // NOI18N

        btnGuardar.setAction(actionMap.get("btnGuardarAction")); // NOI18N
        btnGuardar.setName("btnGuardar"); // NOI18N

        tabbedPaneConfig.setFocusable(false);
        tabbedPaneConfig.setMinimumSize(new java.awt.Dimension(200, 500));
        tabbedPaneConfig.setName("tabbedPaneConfig"); // NOI18N
        tabbedPaneConfig.setPreferredSize(new java.awt.Dimension(601, 600));
        tabbedPaneConfig.setRequestFocusEnabled(false);
        tabbedPaneConfig.setVerifyInputWhenFocusTarget(false);
        // Each tab switch re-checks the credentials through tabbedPaneConfigStateChanged.
        tabbedPaneConfig.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabbedPaneConfigStateChanged(evt);
            }
        });

        jScrollPaneGeneralTab.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneGeneralTab.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        jScrollPaneGeneralTab.setName("jScrollPaneGeneralTab"); // NOI18N
        jScrollPaneGeneralTab.getVerticalScrollBar().setUnitIncrement(16);

        panelTestContainer.setBackground(new java.awt.Color(247, 246, 246));
        panelTestContainer.setName("panelTestContainer"); // NOI18N

        jLabel2.setText("Password");
        jLabel2.setName("jLabel2"); // NOI18N

        jLabel1.setText("Usuario");
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel5.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
        jLabel5.setForeground(new java.awt.Color(97, 97, 97));
        jLabel5.setText("Autenticación");
        jLabel5.setName("jLabel5"); // NOI18N

        txtUser.setToolTipText("Nombre de usuario");
        txtUser.setName("txtUser"); // NOI18N
        // Focus gain records the user name and focus loss compares it, to warn about designs
        // loaded for another account.
        txtUser.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txtUserFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                txtUserFocusLost(evt);
            }
        });

        txtPass.setToolTipText("Contraseña de usuario");
        txtPass.setName("txtPass"); // NOI18N

        rbtnProd.setText("Producción");
        rbtnProd.setToolTipText("Conectarse al servidor de producción de Servicios Ejemplo");
        rbtnProd.setContentAreaFilled(false);
        rbtnProd.setName("produccion"); // NOI18N
        // The two environment radios keep the environment string in step with the selection.
        rbtnProd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rbtnProdActionPerformed(evt);
            }
        });

        rbtnTest.setText("Pruebas");
        rbtnTest.setToolTipText("Conectarse al servidor de pruebas de Servicios Ejemplo");
        rbtnTest.setContentAreaFilled(false);
        rbtnTest.setName("testing"); // NOI18N
        rbtnTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rbtnTestActionPerformed(evt);
            }
        });

        jSeparator1.setName("jSeparator1"); // NOI18N
        jSeparator1.setRequestFocusEnabled(false);

        jLabel6.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
        jLabel6.setForeground(new java.awt.Color(95, 95, 95));
        jLabel6.setText("Monitoreo");
        jLabel6.setName("jLabel6"); // NOI18N

        monitoresPanel.setName("monitoresPanel"); // NOI18N
        monitoresPanel.setOpaque(false);

        directoryPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Directorios"));
        directoryPanel.setName("directoryPanel"); // NOI18N
        directoryPanel.setOpaque(false);

        lblExt.setText("Extensión");
        lblExt.setName("lblExt"); // NOI18N

        txtDirProcessed.setToolTipText("A donde se movera el archivo conector procesado correctamente.  un \".\" indica no moverlo");
        txtDirProcessed.setName("txtDirProcessed"); // NOI18N
        txtDirProcessed.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                txtDirProcessedMouseClicked(evt);
            }
        });

        chBoxSinExt.setText("Cualquier archivo");
        chBoxSinExt.setToolTipText("Active esta opción sus archivos no tienen extensión");
        chBoxSinExt.setContentAreaFilled(false);
        chBoxSinExt.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        chBoxSinExt.setFocusPainted(false);
        chBoxSinExt.setFocusable(false);
        chBoxSinExt.setName("chBoxSinExt"); // NOI18N
        chBoxSinExt.setRolloverEnabled(false);
        chBoxSinExt.setVerifyInputWhenFocusTarget(false);
        // The state listener hides the extension field whenever "Cualquier archivo" is checked,
        // including when code checks it during loading.
        chBoxSinExt.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                chBoxSinExtStateChanged(evt);
            }
        });

        jLabel3.setText("Directorio");
        jLabel3.setName("jLabel3"); // NOI18N

        jLabel23.setText("Mover a:");
        jLabel23.setName("jLabel23"); // NOI18N

        txtDirWatcher.setToolTipText("Directorio que se escaneará");
        txtDirWatcher.setName("txtDirWatcher"); // NOI18N

        // Bound to btnSelecProcessedDirAction, which fills txtDirProcessed.
        btnMover.setAction(actionMap.get("btnSelecProcessedDirAction")); // NOI18N
        btnMover.setName("btnMover"); // NOI18N

        txtExt.setToolTipText("Extensión de los archivos que se buscarán");
        txtExt.setName("txtExt"); // NOI18N

        checkEliminarArchivo.setText("Eliminar archivo procesado");
        checkEliminarArchivo.setToolTipText("Elimina un archivo que haya sido procesado sin errores.");
        checkEliminarArchivo.setContentAreaFilled(false);
        checkEliminarArchivo.setFocusPainted(false);
        checkEliminarArchivo.setName("checkEliminarArchivo"); // NOI18N
        checkEliminarArchivo.setRolloverEnabled(false);
        // Checking "Eliminar archivo procesado" hides the "Mover a" row, because a deleted file is
        // not moved.
        checkEliminarArchivo.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                checkEliminarArchivoStateChanged(evt);
            }
        });

        chRecursivo.setText("Buscar en Subdirectorios   ");
        chRecursivo.setToolTipText("Active esta opción si desea escanear también los directorios de la ruta principal");
        chRecursivo.setContentAreaFilled(false);
        chRecursivo.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        chRecursivo.setFocusPainted(false);
        chRecursivo.setFocusable(false);
        chRecursivo.setName("chRecursivo"); // NOI18N
        chRecursivo.setRolloverEnabled(false);
        chRecursivo.setVerifyInputWhenFocusTarget(false);
        chRecursivo.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                chRecursivoStateChanged(evt);
            }
        });

        // Bound to seleccionarDirectorio, which fills txtDirWatcher.
        btnSelectDirEnv.setAction(actionMap.get("seleccionarDirectorio")); // NOI18N
        btnSelectDirEnv.setName("btnSelectDirEnv"); // NOI18N

        // Directory watcher panel: watched directory, subdirectory and extension options, and the
        // destination for processed files.
        javax.swing.GroupLayout directoryPanelLayout = new javax.swing.GroupLayout(directoryPanel);
        directoryPanel.setLayout(directoryPanelLayout);
        directoryPanelLayout.setHorizontalGroup(
            directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(directoryPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(directoryPanelLayout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addGap(21, 21, 21)
                        .addComponent(txtDirWatcher, javax.swing.GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE))
                    .addGroup(directoryPanelLayout.createSequentialGroup()
                        .addComponent(jLabel23)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 42, Short.MAX_VALUE)
                        .addComponent(txtDirProcessed, javax.swing.GroupLayout.PREFERRED_SIZE, 401, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, directoryPanelLayout.createSequentialGroup()
                        .addGroup(directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(chRecursivo)
                            .addComponent(checkEliminarArchivo))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 140, Short.MAX_VALUE)
                        .addGroup(directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addGroup(directoryPanelLayout.createSequentialGroup()
                                .addComponent(lblExt)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(txtExt, javax.swing.GroupLayout.PREFERRED_SIZE, 55, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(chBoxSinExt, javax.swing.GroupLayout.Alignment.TRAILING))))
                .addGap(12, 12, 12)
                .addGroup(directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(btnMover, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnSelectDirEnv, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 45, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        directoryPanelLayout.setVerticalGroup(
            directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(directoryPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(txtDirWatcher, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSelectDirEnv))
                .addGap(18, 18, 18)
                .addGroup(directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(chBoxSinExt)
                    .addComponent(chRecursivo))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtExt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblExt)
                    .addComponent(checkEliminarArchivo))
                .addGap(23, 23, 23)
                .addGroup(directoryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtDirProcessed, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel23)
                    .addComponent(btnMover))
                .addContainerGap(33, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout monitoresPanelLayout = new javax.swing.GroupLayout(monitoresPanel);
        monitoresPanel.setLayout(monitoresPanelLayout);
        monitoresPanelLayout.setHorizontalGroup(
            monitoresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(directoryPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        monitoresPanelLayout.setVerticalGroup(
            monitoresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, monitoresPanelLayout.createSequentialGroup()
                .addContainerGap(20, Short.MAX_VALUE)
                .addComponent(directoryPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Tipo de monitor"));
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setOpaque(false);

        radioDirectory.setText("Directorio");
        radioDirectory.setToolTipText("Escanear un directorio en busca de archivos nuevos o modificados");
        radioDirectory.setName("radioDirectory"); // NOI18N
        // Each radio gets its own MonitorRadioListener. The listener tells the radios apart by
        // comparing the event's action command with each radio's accessible name.
        radioDirectory.addActionListener(new MonitorRadioListener());

        radioDatabase.setText("Base de datos");
        radioDatabase.setToolTipText("Monitor que ejecuta una consulta y envía los datos nuevos.");
        radioDatabase.setName("radioDatabase"); // NOI18N
        radioDatabase.addActionListener(new MonitorRadioListener());

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(radioDirectory)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(radioDatabase)
                .addContainerGap(343, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(radioDirectory)
                    .addComponent(radioDatabase))
                .addContainerGap())
        );

        jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder("Ciclo de escaneo  (segs)"));
        jPanel5.setName("jPanel5"); // NOI18N
        jPanel5.setOpaque(false);

        // Scan cycle between 1 and 30 seconds, default 6, snapped to whole seconds. Larger saved
        // values are kept through manualConfInterval.
        intervalo.setMaximum(30);
        intervalo.setMinimum(1);
        intervalo.setMinorTickSpacing(1);
        intervalo.setPaintTicks(true);
        intervalo.setSnapToTicks(true);
        intervalo.setToolTipText("Cada cuánto se revisa el directorio");
        intervalo.setValue(6);
        intervalo.setName("intervalo"); // NOI18N
        intervalo.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                intervaloStateChanged(evt);
            }
        });

        // Starts at 6 to match the slider's initial value.
        lblWindowsNumberIntervalo.setText("6");
        lblWindowsNumberIntervalo.setName("lblWindowsNumberIntervalo"); // NOI18N

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(intervalo, javax.swing.GroupLayout.PREFERRED_SIZE, 526, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblWindowsNumberIntervalo, javax.swing.GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(lblWindowsNumberIntervalo, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                    .addComponent(intervalo, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        intervalo.addPropertyChangeListener(
            "value",
            new JSliderPropertyChangeListener()
        );
        // Hidden by default. initComponents2 shows it on Windows, and loadWatcherConfig shows it
        // when a saved interval is larger than the slider maximum.
        lblWindowsNumberIntervalo.setVisible(false);

        javax.swing.GroupLayout panelTestContainerLayout = new javax.swing.GroupLayout(panelTestContainer);
        panelTestContainer.setLayout(panelTestContainerLayout);
        panelTestContainerLayout.setHorizontalGroup(
            panelTestContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelTestContainerLayout.createSequentialGroup()
                .addGroup(panelTestContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelTestContainerLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel6))
                    .addGroup(panelTestContainerLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(panelTestContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jPanel5, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, panelTestContainerLayout.createSequentialGroup()
                                .addComponent(jLabel5)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 500, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, panelTestContainerLayout.createSequentialGroup()
                                .addGroup(panelTestContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jLabel2, javax.swing.GroupLayout.Alignment.LEADING))
                                .addGroup(panelTestContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(panelTestContainerLayout.createSequentialGroup()
                                        .addGap(19, 19, 19)
                                        .addComponent(txtPass))
                                    .addGroup(panelTestContainerLayout.createSequentialGroup()
                                        .addGap(18, 18, 18)
                                        .addComponent(txtUser, javax.swing.GroupLayout.DEFAULT_SIZE, 506, Short.MAX_VALUE))))
                            .addComponent(monitoresPanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(panelTestContainerLayout.createSequentialGroup()
                        .addGap(190, 190, 190)
                        .addComponent(rbtnProd)
                        .addGap(32, 32, 32)
                        .addComponent(rbtnTest)))
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        panelTestContainerLayout.setVerticalGroup(
            panelTestContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelTestContainerLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel5)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelTestContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtUser, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTestContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtPass, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addGap(12, 12, 12)
                .addGroup(panelTestContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbtnProd)
                    .addComponent(rbtnTest))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 12, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel6)
                .addGap(13, 13, 13)
                .addComponent(jPanel5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(monitoresPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        // Hidden until setDefaultValues shows them. saveConfigState reads the environment from
        // these radios only while they are visible.
        rbtnProd.setVisible(false);
        rbtnTest.setVisible(false);

        jScrollPaneGeneralTab.setViewportView(panelTestContainer);

        // Tab order matters: index 0 is General, 1 Descargas and 2 Envíos.
        // tabbedPaneConfigStateChanged and recargarSeriesDisenos both test these indexes.
        tabbedPaneConfig.addTab("General", jScrollPaneGeneralTab);

        jScrollPaneDescargasTab.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneDescargasTab.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPaneDescargasTab.setName("jScrollPaneDescargasTab"); // NOI18N

        jPanel2.setBackground(new java.awt.Color(247, 246, 246));
        jPanel2.setName("jPanel2"); // NOI18N
        jPanel2.setPreferredSize(new java.awt.Dimension(580, 540));
        jPanel2.setVerifyInputWhenFocusTarget(false);

        // The bound checkBoxDescargarPDF action has an empty body. The action listener added below
        // is what ties PDF and XML to this checkbox.
        checkBoxDescargas.setAction(actionMap.get("checkBoxDescargarPDF")); // NOI18N
        checkBoxDescargas.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
        checkBoxDescargas.setForeground(new java.awt.Color(97, 97, 97));
        checkBoxDescargas.setContentAreaFilled(false);
        checkBoxDescargas.setFocusPainted(false);
        checkBoxDescargas.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        checkBoxDescargas.setName("Descargas"); // NOI18N
        checkBoxDescargas.setRolloverEnabled(false);
        checkBoxDescargas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkBoxDescargasActionPerformed(evt);
            }
        });

        panelDescargas.setBackground(new java.awt.Color(247, 246, 246));
        panelDescargas.setName("panelDescargas"); // NOI18N

        btnRecargarSerieYDisenos1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/s/f/erp/remote/client/gui/resources/refresh-30-1.png"))); // NOI18N
        btnRecargarSerieYDisenos1.setText("Cargar");
        btnRecargarSerieYDisenos1.setToolTipText("Descarga las series y diseños disponibles en la implementacion");
        btnRecargarSerieYDisenos1.setFocusPainted(false);
        btnRecargarSerieYDisenos1.setFocusable(false);
        btnRecargarSerieYDisenos1.setName("btnRecargarSerieYDisenos1"); // NOI18N
        btnRecargarSerieYDisenos1.setRequestFocusEnabled(false);
        btnRecargarSerieYDisenos1.setRolloverEnabled(false);
        btnRecargarSerieYDisenos1.setVerifyInputWhenFocusTarget(false);
        // The downloads tab's Cargar button starts a design load through loadDesigns.
        btnRecargarSerieYDisenos1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRecargarSerieYDisenos1ActionPerformed(evt);
            }
        });

        cbDisenosFacturaTabDescargas.setToolTipText("Seleccionar diseño predeterminado");
        cbDisenosFacturaTabDescargas.setName("cbDisenosFacturaTabDescargas"); // NOI18N
        cbDisenosFacturaTabDescargas.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cbDisenosFacturaTabDescargasItemStateChanged(evt);
            }
        });

        jLabel11.setText("Diseño predeterminado");
        jLabel11.setName("jLabel11"); // NOI18N

        selectorScroller.setName("selectorScroller"); // NOI18N
        selectorScroller.getVerticalScrollBar().setUnitIncrement(16);

        // Container for the per-series PDFDesignSelector rows. setPDFDesignsForDownload replaces
        // this GroupLayout with a vertical BoxLayout.
        designSelectorPanelDownloads.setMaximumSize(new java.awt.Dimension(342, 195));
        designSelectorPanelDownloads.setName("designSelectorPanelDownloads"); // NOI18N
        designSelectorPanelDownloads.setOpaque(false);

        javax.swing.GroupLayout designSelectorPanelDownloadsLayout = new javax.swing.GroupLayout(designSelectorPanelDownloads);
        designSelectorPanelDownloads.setLayout(designSelectorPanelDownloadsLayout);
        designSelectorPanelDownloadsLayout.setHorizontalGroup(
            designSelectorPanelDownloadsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 608, Short.MAX_VALUE)
        );
        designSelectorPanelDownloadsLayout.setVerticalGroup(
            designSelectorPanelDownloadsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 163, Short.MAX_VALUE)
        );

        selectorScroller.setViewportView(designSelectorPanelDownloads);

        javax.swing.GroupLayout panelDescargasLayout = new javax.swing.GroupLayout(panelDescargas);
        panelDescargas.setLayout(panelDescargasLayout);
        panelDescargasLayout.setHorizontalGroup(
            panelDescargasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDescargasLayout.createSequentialGroup()
                .addComponent(btnRecargarSerieYDisenos1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 233, Short.MAX_VALUE)
                .addGroup(panelDescargasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel11)
                    .addComponent(cbDisenosFacturaTabDescargas, javax.swing.GroupLayout.PREFERRED_SIZE, 272, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
            .addComponent(selectorScroller, javax.swing.GroupLayout.DEFAULT_SIZE, 610, Short.MAX_VALUE)
        );
        panelDescargasLayout.setVerticalGroup(
            panelDescargasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDescargasLayout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(jLabel11)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelDescargasLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cbDisenosFacturaTabDescargas, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnRecargarSerieYDisenos1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(selectorScroller, javax.swing.GroupLayout.PREFERRED_SIZE, 165, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        txtDirDescargas.setToolTipText("Directorio de descargas de archivos");
        txtDirDescargas.setName("txtDirDescargas"); // NOI18N

        jLabel8.setText("Descargas");
        jLabel8.setName("jLabel8"); // NOI18N

        checkXML.setText("XML");
        checkXML.setToolTipText("Active esta casilla si desea descargar el XML de un CFDI correctamente creado");
        checkXML.setContentAreaFilled(false);
        checkXML.setFocusPainted(false);
        checkXML.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        checkXML.setName("checkXML"); // NOI18N
        checkXML.setRolloverEnabled(false);

        checkPDF.setText("PDF");
        checkPDF.setToolTipText("Active esta casilla si desea descargar el PDF de un CFDI correctamente creado");
        checkPDF.setContentAreaFilled(false);
        checkPDF.setFocusPainted(false);
        checkPDF.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        checkPDF.setName("checkPDF"); // NOI18N
        checkPDF.setRolloverEnabled(false);

        checkImpresionAutomatica.setText("Impresión Automática");
        checkImpresionAutomatica.setToolTipText("Active esta opcion para imprimir el PDF que se haya creado y descargado correctamente");
        checkImpresionAutomatica.setContentAreaFilled(false);
        checkImpresionAutomatica.setFocusPainted(false);
        checkImpresionAutomatica.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        checkImpresionAutomatica.setName("checkImpresionAutomatica"); // NOI18N
        checkImpresionAutomatica.setRolloverEnabled(false);
        checkImpresionAutomatica.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                checkImpresionAutomaticaMouseClicked(evt);
            }
        });

        lblImpresoraUsada.setText(" ");
        lblImpresoraUsada.setName("lblImpresoraUsada"); // NOI18N

        btnSelectPrinter.setAction(actionMap.get("btnSelecPrinterAction")); // NOI18N
        btnSelectPrinter.setName("btnSelectPrinter"); // NOI18N

        btnSelecDirDown.setAction(actionMap.get("btnSelecDescargarsDir")); // NOI18N
        btnSelecDirDown.setName("btnSelecDirDown"); // NOI18N

        reDownPDF.setText("Re-descargar archivos");
        reDownPDF.setToolTipText("Descarga un comprobante previamente creado, sobreescribiendo el anterior (XML o PDF)");
        reDownPDF.setContentAreaFilled(false);
        reDownPDF.setFocusPainted(false);
        reDownPDF.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        reDownPDF.setName("reDownPDF"); // NOI18N
        reDownPDF.setRolloverEnabled(false);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(panelDescargas, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(checkBoxDescargas)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(checkImpresionAutomatica, javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addComponent(btnSelectPrinter))
                                .addGap(235, 235, 235)
                                .addComponent(lblImpresoraUsada, javax.swing.GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE))
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                                .addComponent(jLabel8)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(txtDirDescargas, javax.swing.GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE)))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSelecDirDown, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(checkPDF)
                            .addComponent(checkXML))
                        .addGap(149, 149, 149)
                        .addComponent(reDownPDF)
                        .addGap(3, 3, 3)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(checkBoxDescargas)
                .addGap(18, 18, 18)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(txtDirDescargas, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSelecDirDown))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(checkPDF)
                    .addComponent(reDownPDF))
                .addGap(7, 7, 7)
                .addComponent(checkXML)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblImpresoraUsada)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(checkImpresionAutomatica)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSelectPrinter)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelDescargas, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jScrollPaneDescargasTab.setViewportView(jPanel2);
        jScrollPaneDescargasTab.getVerticalScrollBar().setUnitIncrement(15);

        tabbedPaneConfig.addTab("Descargas", jScrollPaneDescargasTab);

        jScrollPaneEnviosTab.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneEnviosTab.setName("jScrollPaneEnviosTab"); // NOI18N

        jPanel3.setBackground(new java.awt.Color(247, 246, 246));
        jPanel3.setName("jPanel3"); // NOI18N
        jPanel3.setPreferredSize(new java.awt.Dimension(580, 540));

        checkBoxEmail.setAction(actionMap.get("checkBoxEmail")); // NOI18N
        checkBoxEmail.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
        checkBoxEmail.setForeground(new java.awt.Color(97, 97, 97));
        checkBoxEmail.setContentAreaFilled(false);
        checkBoxEmail.setFocusPainted(false);
        checkBoxEmail.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        checkBoxEmail.setName("checkBoxEmail"); // NOI18N
        checkBoxEmail.setRolloverEnabled(false);

        panelEmail.setName("panelEmail"); // NOI18N
        panelEmail.setOpaque(false);

        jScrollPane5.setName("jScrollPane5"); // NOI18N

        // Two columns, Serie and Diseño. The row sorter lets the user reorder rows, and
        // getDataSendEmail reads values through the view, so each serie stays paired with its own
        // design.
        tblSerieYDisenoTabEnvios.setAutoCreateRowSorter(true);
        tblSerieYDisenoTabEnvios.setModel(new javax.swing.table.DefaultTableModel(
            new Object[][]{

            },
            new String[]{
                "Serie", "Diseño"
            }
        ) {
            // The Serie column is read-only. The Diseño column is edited through the combo editor
            // installed by setSeriesAndDesignToTable or by the default-design listener.
            boolean[] canEdit = new boolean[]{
                false, true
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        tblSerieYDisenoTabEnvios.setToolTipText("Descripción de Series con Diseños");
        tblSerieYDisenoTabEnvios.setName("tblSerieYDisenoTabEnvios"); // NOI18N
        tblSerieYDisenoTabEnvios.setRowHeight(22);
        jScrollPane5.setViewportView(tblSerieYDisenoTabEnvios);

        jScrollPane1.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Wrapped three-row message area. enableDisablePanelControls toggles it explicitly,
        // because it sits inside a viewport that the method does not walk into.
        txtMensaje.setColumns(20);
        txtMensaje.setLineWrap(true);
        txtMensaje.setRows(3);
        txtMensaje.setToolTipText("Mensaje que contiene el email");
        txtMensaje.setName("txtMensaje"); // NOI18N
        jScrollPane1.setViewportView(txtMensaje);

        jLabel17.setText("Asunto:");
        jLabel17.setName("jLabel17"); // NOI18N

        sendXML.setText("AdjuntarXML");
        sendXML.setToolTipText("Activa/Desactiva envío de xml");
        sendXML.setContentAreaFilled(false);
        sendXML.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        sendXML.setName("sendXML"); // NOI18N

        zipAttach.setText("AdjuntarZip ");
        zipAttach.setToolTipText("Activa/Desactiva el envío de ajuntos en zip");
        zipAttach.setContentAreaFilled(false);
        zipAttach.setFocusPainted(false);
        zipAttach.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        zipAttach.setName("zipAttach"); // NOI18N
        zipAttach.setRolloverEnabled(false);

        btnRecargarSerieYDisenos2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/s/f/erp/remote/client/gui/resources/refresh-30-1.png"))); // NOI18N
        btnRecargarSerieYDisenos2.setFocusable(false);
        btnRecargarSerieYDisenos2.setText("Cargar");
        btnRecargarSerieYDisenos2.setToolTipText("Descarga las series y diseños disponibles en la implementacion");
        btnRecargarSerieYDisenos2.setFocusable(false);
        btnRecargarSerieYDisenos2.setName("btnRecargarSerieYDisenos2"); // NOI18N
        btnRecargarSerieYDisenos2.setRequestFocusEnabled(false);
        btnRecargarSerieYDisenos2.setRolloverEnabled(false);
        btnRecargarSerieYDisenos2.setVerifyInputWhenFocusTarget(false);
        // The Envíos tab's Cargar button starts a design load through loadDesigns.
        btnRecargarSerieYDisenos2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRecargarSerieYDisenos2ActionPerformed(evt);
            }
        });

        jLabel12.setText("Diseño CFD predeterminado:");
        jLabel12.setName("jLabel12"); // NOI18N

        cbDisenosFacturaTabEnvios.setToolTipText("Seleccionar diseño predeterminado");
        cbDisenosFacturaTabEnvios.setName("cbDisenosFacturaTabEnvios"); // NOI18N
        // Choosing a default CFD design here rewrites the Diseño column of every row of the Envíos
        // table.
        cbDisenosFacturaTabEnvios.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cbDisenosFacturaTabEnviosItemStateChanged(evt);
            }
        });

        jLabel18.setText("Mensaje:");
        jLabel18.setName("jLabel18"); // NOI18N

        jLabel7.setText("Diseño email:");
        jLabel7.setName("jLabel7"); // NOI18N

        cbDisenosEmail.setToolTipText("Diseño que tendrá el email");
        cbDisenosEmail.setName("cbDisenosEmail"); // NOI18N

        txtAsunto.setToolTipText("Asunto del email");
        txtAsunto.setName("txtAsunto"); // NOI18N

        reSendMessage.setText("Reenviar mensaje");
        reSendMessage.setToolTipText("Re-envia el mensaje aunque ya se haya creado el comprobante previamente");
        reSendMessage.setContentAreaFilled(false);
        reSendMessage.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        reSendMessage.setName("reSendMessage"); // NOI18N

        javax.swing.GroupLayout panelEmailLayout = new javax.swing.GroupLayout(panelEmail);
        panelEmail.setLayout(panelEmailLayout);
        panelEmailLayout.setHorizontalGroup(
            panelEmailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelEmailLayout.createSequentialGroup()
                .addGroup(panelEmailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelEmailLayout.createSequentialGroup()
                        .addComponent(jLabel17)
                        .addGap(30, 30, 30)
                        .addComponent(txtAsunto, javax.swing.GroupLayout.DEFAULT_SIZE, 494, Short.MAX_VALUE))
                    .addGroup(panelEmailLayout.createSequentialGroup()
                        .addComponent(jLabel18)
                        .addGap(24, 24, 24)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelEmailLayout.createSequentialGroup()
                        .addComponent(zipAttach)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 103, Short.MAX_VALUE)
                        .addComponent(jLabel7)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbDisenosEmail, javax.swing.GroupLayout.PREFERRED_SIZE, 255, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(sendXML)
                    .addGroup(panelEmailLayout.createSequentialGroup()
                        .addComponent(btnRecargarSerieYDisenos2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel12)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbDisenosFacturaTabEnvios, 0, 257, Short.MAX_VALUE))
                    .addComponent(jScrollPane5, javax.swing.GroupLayout.DEFAULT_SIZE, 580, Short.MAX_VALUE)
                    .addComponent(reSendMessage))
                .addContainerGap())
        );
        panelEmailLayout.setVerticalGroup(
            panelEmailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelEmailLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelEmailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtAsunto, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel17))
                .addGap(12, 12, 12)
                .addGroup(panelEmailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel18)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(17, 17, 17)
                .addGroup(panelEmailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cbDisenosEmail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel7)
                    .addComponent(zipAttach))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sendXML)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(reSendMessage)
                .addGap(19, 19, 19)
                .addGroup(panelEmailLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cbDisenosFacturaTabEnvios, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel12)
                    .addComponent(btnRecargarSerieYDisenos2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane5, javax.swing.GroupLayout.PREFERRED_SIZE, 194, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(30, 30, 30)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(panelEmail, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(checkBoxEmail)
                        .addGap(514, 514, 514)))
            )
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addComponent(checkBoxEmail)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelEmail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jScrollPaneEnviosTab.setViewportView(jPanel3);
        jScrollPaneEnviosTab.getVerticalScrollBar().setUnitIncrement(15);

        tabbedPaneConfig.addTab("Envíos", jScrollPaneEnviosTab);

        jPanel4.setBackground(new java.awt.Color(247, 246, 246));
        jPanel4.setName("jPanel4"); // NOI18N
        jPanel4.setPreferredSize(new java.awt.Dimension(580, 540));

        jLabel13.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
        jLabel13.setForeground(new java.awt.Color(97, 97, 97));
        jLabel13.setText("Base de datos");
        jLabel13.setName("jLabel13"); // NOI18N

        jLabel14.setText("Especificar puerto:");
        jLabel14.setName("jLabel14"); // NOI18N

        txtDBPort.setName("txtDBPort"); // NOI18N

        jLabel15.setText("Puerto actual de la BD:");
        jLabel15.setName("jLabel15"); // NOI18N

        lblCurrentPort.setText("----");
        lblCurrentPort.setName("lblCurrentPort"); // NOI18N

        // Both Windows buttons and their labels are hidden by setSpecificGUIConf for every mode.
        btnSetAtWinStart.setAction(actionMap.get("btnSetWinStartAction")); // NOI18N
        btnSetAtWinStart.setName("btnSetAtWinStart"); // NOI18N

        lblSetAtWinStart.setText("Ejecutar la aplicación cuando inicie windows");
        lblSetAtWinStart.setName("lblSetAtWinStart"); // NOI18N

        lblSetAsWinServ.setText("Registrar la aplicación como Servicio de Windows");
        lblSetAsWinServ.setName("lblSetAsWinServ"); // NOI18N

        btnRegWinServ.setAction(actionMap.get("btnRegWinServiceAction")); // NOI18N
        btnRegWinServ.setName("btnRegWinServ"); // NOI18N

        lblTitleProxy.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
        lblTitleProxy.setForeground(new java.awt.Color(97, 97, 97));
        lblTitleProxy.setText("Proxy");
        lblTitleProxy.setName("lblTitleProxy"); // NOI18N

        jSeparator2.setName("jSeparator2"); // NOI18N
        jSeparator2.setRequestFocusEnabled(false);

        lblHttpPort.setText("HTTP Port:");
        lblHttpPort.setName("lblHttpPort"); // NOI18N

        lblHttpHost.setText("HTTP Host:");
        lblHttpHost.setName("lblHttpHost"); // NOI18N

        txtHttpPort.setName("txtHttpPort"); // NOI18N

        txtHttpHost.setName("txtHttpHost"); // NOI18N

        lblHttpsHost.setText("HTTPS Host:");
        lblHttpsHost.setName("lblHttpsHost"); // NOI18N

        txtHttpsHost.setName("txtHttpsHost"); // NOI18N

        txtHttpsPort.setName("txtHttpsPort"); // NOI18N

        lblHttpsPort.setText("HTTPS Port:");
        lblHttpsPort.setName("lblHttpsPort"); // NOI18N

        // Applies the proxy fields to the JVM at once. These fields are also hidden by
        // setSpecificGUIConf.
        btnAplicarProxy.setAction(actionMap.get("btnAplicarAction")); // NOI18N
        btnAplicarProxy.setName("btnAplicarProxy"); // NOI18N

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel13)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel4Layout.createSequentialGroup()
                                .addComponent(jLabel15)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblCurrentPort))
                            .addComponent(lblTitleProxy)
                            .addGroup(jPanel4Layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel4Layout.createSequentialGroup()
                                        .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                            .addComponent(lblHttpsHost)
                                            .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(btnAplicarProxy)
                                                .addComponent(lblHttpsPort)))
                                        .addGap(24, 24, 24)
                                        .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addComponent(txtHttpsHost, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(txtHttpsPort, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                    .addGroup(jPanel4Layout.createSequentialGroup()
                                        .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                            .addComponent(lblHttpPort)
                                            .addComponent(lblHttpHost))
                                        .addGap(24, 24, 24)
                                        .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addComponent(txtHttpHost, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(txtHttpPort, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                            .addGroup(jPanel4Layout.createSequentialGroup()
                                .addComponent(jLabel14)
                                .addGap(4, 4, 4)
                                .addComponent(txtDBPort, javax.swing.GroupLayout.PREFERRED_SIZE, 73, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanel4Layout.createSequentialGroup()
                                .addGap(26, 26, 26)
                                .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 529, javax.swing.GroupLayout.PREFERRED_SIZE))))
                    .addComponent(btnSetAtWinStart)
                    .addComponent(btnRegWinServ)
                    .addComponent(lblSetAtWinStart)
                    .addComponent(lblSetAsWinServ))
                .addContainerGap(57, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel13)
                .addGap(18, 18, 18)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel15)
                    .addComponent(lblCurrentPort))
                .addGap(12, 12, 12)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtDBPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel14))
                .addGap(18, 18, 18)
                .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 12, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblTitleProxy)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblHttpHost)
                    .addComponent(txtHttpHost, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtHttpPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblHttpPort))
                .addGap(18, 18, 18)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblHttpsHost)
                    .addComponent(txtHttpsHost, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtHttpsPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblHttpsPort))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnAplicarProxy)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(lblSetAtWinStart)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnSetAtWinStart)
                .addGap(27, 27, 27)
                .addComponent(lblSetAsWinServ)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnRegWinServ)
                .addGap(37, 37, 37))
        );

        tabbedPaneConfig.addTab("Avanzado", jPanel4);

        // Starts with only "Crear nuevo..." and no selection. insertarPenultimo inserts monitor
        // IDs before that entry, so it remains the last one.
        cbMonitorConfig.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Crear nuevo..."}));
        cbMonitorConfig.setSelectedIndex(-1);
        cbMonitorConfig.setToolTipText("Selector de monitores identificados por nombre");
        cbMonitorConfig.setName("cbMonitorConfig"); // NOI18N
        // Switching the combo saves the shown monitor and loads another, or starts creating a new
        // one.
        cbMonitorConfig.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbMonitorConfigActionPerformed(evt);
            }
        });

        // The monitor selector sits above the tabs, with Cancelar at the left and Guardar at the
        // right below them.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tabbedPaneConfig, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 648, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnCancelar, javax.swing.GroupLayout.PREFERRED_SIZE, 99, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 441, Short.MAX_VALUE)
                        .addComponent(btnGuardar, javax.swing.GroupLayout.PREFERRED_SIZE, 108, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(cbMonitorConfig, 0, 648, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbMonitorConfig, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabbedPaneConfig, javax.swing.GroupLayout.DEFAULT_SIZE, 541, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancelar)
                    .addComponent(btnGuardar))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Envíos tab button. A full reload of both tabs is requested when the downloads selector panel
     * has no components yet. Otherwise the loader refreshes only what the selected tab shows.
     */
    private void btnRecargarSerieYDisenos2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRecargarSerieYDisenos2ActionPerformed
        boolean loadAll = designSelectorPanelDownloads.getComponentCount() == 0;
        loadDesigns(btnRecargarSerieYDisenos2, loadAll);
    }//GEN-LAST:event_btnRecargarSerieYDisenos2ActionPerformed

    /**
     * Descargas tab button. A full reload is requested when the Envíos table has no rows.
     * Otherwise only the downloads selectors and default combo are refreshed.
     */
    private void btnRecargarSerieYDisenos1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRecargarSerieYDisenos1ActionPerformed
        boolean loadAll = tblSerieYDisenoTabEnvios.getRowCount() < 1;
        loadDesigns(btnRecargarSerieYDisenos1, loadAll);
    }//GEN-LAST:event_btnRecargarSerieYDisenos1ActionPerformed

    /**
     * When leaving for any tab other than General, a change in user or password since the last
     * snapshot makes the remote lists stale. The Envíos table and the email design combo are then
     * emptied. The snapshot keeps the user name after Utils.cleanString, so the next comparison is
     * made against that cleaned form.
     */
    private void tabbedPaneConfigStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_tabbedPaneConfigStateChanged
        char[] pass = txtPass.getPassword();
        if (tabbedPaneConfig.getSelectedIndex() != 0) {
            if (!username.equals(txtUser.getText()) || !password.equals(new String(pass))) {
                username = Utils.cleanString(txtUser.getText());
                password = new String(pass);
                if (tblSerieYDisenoTabEnvios.getRowCount() > 0) {
                    clearTable(tblSerieYDisenoTabEnvios);
                }
                if (cbDisenosEmail.getItemCount() > 0) {
                    cbDisenosEmail.removeAllItems();
                }
            }
        }
    }//GEN-LAST:event_tabbedPaneConfigStateChanged

    /**
     * Keeps the number label in step with the slider. Once manualConfInterval holds a value, a
     * move such as 45 to 12 stores 12 there, so getDirectoryWatcherFromGUI saves the slider value.
     */
    private void intervaloStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_intervaloStateChanged
        JSlider js = (JSlider) evt.getSource();
        int val = js.getValue();
        lblWindowsNumberIntervalo.setText("" + val);
        if (manualConfInterval > -1) {
            manualConfInterval = val;
        }
    }//GEN-LAST:event_intervaloStateChanged

    private void cbDisenosFacturaTabDescargasItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_cbDisenosFacturaTabDescargasItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {

            if (cbDisenosFacturaTabDescargas.getSelectedIndex() != 0) {
                Object[] items = new Object[cbDisenosFacturaTabDescargas.getItemCount() - 1];
                for (int i = 0; i < items.length; i++) {
                    items[i] = cbDisenosFacturaTabDescargas.getItemAt(i + 1);
                }
            }
        }
    }// GEN-LAST:event_cbDisenosFacturaTabDescargasItemStateChanged

    /**
     * Choosing a design other than "Seleccione" at index 0 writes it into every row's Diseño cell,
     * overwriting per-series choices. It then rebuilds that column's editor and renderer from the
     * items after index 0. For example, with [Seleccione, A, B] and B chosen, every row gets B and
     * the cells offer A and B.
     */
    private void cbDisenosFacturaTabEnviosItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_cbDisenosFacturaTabEnviosItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED && cbDisenosFacturaTabEnvios.getSelectedIndex() != 0) {
            Object[] items = new Object[cbDisenosFacturaTabEnvios.getItemCount() - 1];
            // generar lista con todos los diseños excepto "Seleccione"
            for (int i = 0; i < items.length; i++) {
                items[i] = cbDisenosFacturaTabEnvios.getItemAt(i + 1);
            }
            for (int i = 0; i < tblSerieYDisenoTabEnvios.getRowCount(); i++) {
                tblSerieYDisenoTabEnvios.setValueAt(cbDisenosFacturaTabEnvios.getSelectedItem(), i, 1);
            }
            TableColumn designsCol = tblSerieYDisenoTabEnvios.getColumnModel().getColumn(1);
            JComboBox cbDesings = new JComboBox(items);
            designsCol.setCellEditor(new DefaultCellEditor(cbDesings));
            designsCol.setCellRenderer(new MyComboBoxRenderer(items));
        }
    }// GEN-LAST:event_cbDisenosFacturaTabEnviosItemStateChanged

    /**
     * The environment only changes through a user click. Loading selects a radio in code, which
     * does not fire action listeners; loadGeneralTab sets environment itself.
     */
    private void rbtnProdActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbtnProdActionPerformed
        if (rbtnProd.isSelected()) {
            environment = PRODUCCION.toString();
        }
    }//GEN-LAST:event_rbtnProdActionPerformed

    private void rbtnTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbtnTestActionPerformed
        if (rbtnTest.isSelected()) {
            environment = TESTING.toString();
        }
    }//GEN-LAST:event_rbtnTestActionPerformed

    /**
     * Turning downloads on preselects PDF. Turning them off clears both PDF and XML.
     */
    private void checkBoxDescargasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_checkBoxDescargasActionPerformed
        if (checkBoxDescargas.isSelected()) {
            checkPDF.setSelected(true);
        } else {
            checkPDF.setSelected(false);
            checkXML.setSelected(false);
        }
    }//GEN-LAST:event_checkBoxDescargasActionPerformed

    private void checkImpresionAutomaticaMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_checkImpresionAutomaticaMouseClicked
    }//GEN-LAST:event_checkImpresionAutomaticaMouseClicked

    private void txtDirProcessedMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_txtDirProcessedMouseClicked
    }//GEN-LAST:event_txtDirProcessedMouseClicked

    private void chRecursivoStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_chRecursivoStateChanged
    }//GEN-LAST:event_chRecursivoStateChanged

    /**
     * Hides the extension field and its label while "Cualquier archivo" is checked.
     * getDirectoryWatcherFromGUI then saves an empty extension.
     */
    private void chBoxSinExtStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_chBoxSinExtStateChanged
        if (chBoxSinExt.isSelected()) {
            txtExt.setVisible(false);
            lblExt.setVisible(false);
        } else {
            txtExt.setVisible(true);
            lblExt.setVisible(true);
        }
    }//GEN-LAST:event_chBoxSinExtStateChanged

    /**
     * Delete and move are alternatives, so the "Mover a" controls are hidden while delete is
     * checked. getDirectoryWatcherFromGUI then leaves dirMoveProcessed untouched.
     */
    private void checkEliminarArchivoStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_checkEliminarArchivoStateChanged
        if (checkEliminarArchivo.isSelected()) {
            jLabel23.setVisible(false);
            txtDirProcessed.setVisible(false);
            btnMover.setVisible(false);
        } else {
            jLabel23.setVisible(true);
            txtDirProcessed.setVisible(true);
            btnMover.setVisible(true);
        }
    }//GEN-LAST:event_checkEliminarArchivoStateChanged

    private void cbMonitorConfigActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbMonitorConfigActionPerformed
        // The action fires when loadConfig() inserts items and selects an index. Reacting then
        // would save a half-filled form.
        if (loadingConfig) {
            return;
        }
        String crear = "Crear nuevo...";
        String selectedItem = (String) cbMonitorConfig.getSelectedItem();
        // "Crear nuevo..." first stores the form into the current monitor. A validation failure
        // stops here and shows why.
        if (crear.equals(selectedItem)) {
            try {
                // Saving must succeed before the form is reset for the new monitor. Otherwise the
                // edits to the current monitor would be lost.
                saveConfigState(currentLoadedMonitorID);
                try {
                    loadCreateNewConfig();
                } catch (InvalidDataException e) {
                    // A cancelled name dialog leaves everything as it was and puts the combo back
                    // on the monitor still shown.
                    cbMonitorConfig.setSelectedItem(currentLoadedMonitorID);
                }
            } catch (InvalidDataException e) {
                // The validation message explains what to fix. Focus goes to the user field and
                // the combo returns to the monitor whose values are still on screen.
                JOptionPane.showMessageDialog(rootPane, e.getMessage(), "[ERROR]", JOptionPane.WARNING_MESSAGE);
                txtUser.requestFocusInWindow();
                cbMonitorConfig.setSelectedItem(currentLoadedMonitorID);
            }
        } else if (lookMonitor(selectedItem) != null) {
            try {
                // Switching to an existing monitor also saves the shown one first. On failure the
                // switch is abandoned.
                saveConfigState(currentLoadedMonitorID);
            } catch (InvalidDataException e) {
                JOptionPane.showMessageDialog(rootPane, e.getMessage(), "[ERROR]", JOptionPane.WARNING_MESSAGE);
                txtUser.requestFocusInWindow();
                cbMonitorConfig.setSelectedItem(currentLoadedMonitorID);
                return;
            }
            // Kept so that a failed load can restore both the ID and the form of the previous
            // monitor.
            String previousMonitorID = currentLoadedMonitorID;
            try {
                // Set before loading, because setSpecificGUIConf reads the mode of the monitor
                // through currentLoadedMonitorID.
                currentLoadedMonitorID = selectedItem;
                loadConfig(selectedItem);
            } catch (InvalidDataException e) {
                JOptionPane.showMessageDialog(rootPane, "Ha ocurrido un error al cargar la configuración para el monitor: " + selectedItem + " " + e.getMessage(), "[Error]", JOptionPane.ERROR_MESSAGE);
                logger.debug("Error cargando " + selectedItem, e);
                currentLoadedMonitorID = previousMonitorID;
                // Restores the combo and reloads the previous monitor. Only the logger records a
                // failure of this second load.
                cbMonitorConfig.setSelectedItem(currentLoadedMonitorID);
                try {
                    loadConfig(previousMonitorID);
                } catch (InvalidDataException ex) {
                    logger.debug("Error cargando " + previousMonitorID, ex);
                }
            }
        }
    }//GEN-LAST:event_cbMonitorConfigActionPerformed

    private void txtUserFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txtUserFocusGained
        // Snapshot compared in txtUserFocusLost.
        tempUsrName = txtUser.getText();
    }//GEN-LAST:event_txtUserFocusGained

    /**
     * Warns only in GENERAR mode with PDF downloads or email sending on, when the name was
     * non-empty on focus gain and differs now. The designs and series already fetched depend on
     * the account. tempUsrName is cleared after the warning and captured again on the next focus
     * gain.
     */
    private void txtUserFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txtUserFocusLost

        boolean activeDown = checkBoxDescargas.isSelected();
        boolean activePDF = checkPDF.isSelected();
        boolean activeEnv = checkBoxEmail.isSelected();
        String newStr = txtUser.getText();

        if (modalidad == Modalidad.GENERAR && ((activeDown && activePDF) || activeEnv)) {

            if (!tempUsrName.isEmpty() && !tempUsrName.equals(newStr)) {
                JOptionPane.showMessageDialog(null, "El nombre de usuario ha cambiado\n" + "es posible que necesite recargar los diseños de descargas.");
                tempUsrName = null;
            }
        }

    }//GEN-LAST:event_txtUserFocusLost

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAplicarProxy;
    private JButton btnCancelar;
    private ButtonGroup btnGroupProdTest;
    private JButton btnGuardar;
    private JButton btnMover;
    private JButton btnRecargarSerieYDisenos1;
    private JButton btnRecargarSerieYDisenos2;
    private JButton btnRegWinServ;
    private JButton btnSelecDirDown;
    private JButton btnSelectDirEnv;
    private JButton btnSelectPrinter;
    private JButton btnSetAtWinStart;
    private ButtonGroup buttonGroup2;
    private JComboBox cbDisenosEmail;
    private JComboBox cbDisenosFacturaTabDescargas;
    private JComboBox cbDisenosFacturaTabEnvios;
    /**
     * Lists monitor IDs followed by "Crear nuevo...". Its selection decides which monitor Guardar
     * saves the form into.
     */
    private JComboBox cbMonitorConfig;
    private JCheckBox chBoxSinExt;
    private JCheckBox chRecursivo;
    private JCheckBox checkBoxDescargas;
    private JCheckBox checkBoxEmail;
    private JCheckBox checkEliminarArchivo;
    private JCheckBox checkImpresionAutomatica;
    private JCheckBox checkPDF;
    private JCheckBox checkXML;
    private JFileChooser chooserDescargas;
    private JFileChooser chooserWatcher;
    /**
     * Holds PDFDesignSelector rows separated by spacer components. Code that walks its children
     * filters them with instanceof.
     */
    private JPanel designSelectorPanelDownloads;
    private JPanel directoryPanel;
    /**
     * Scan interval slider. Its value is saved unless manualConfInterval holds one.
     */
    private JSlider intervalo;
    private JLabel jLabel1;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel2;
    private JLabel jLabel23;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPaneDescargasTab;
    private JScrollPane jScrollPaneEnviosTab;
    private JScrollPane jScrollPaneGeneralTab;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel lblCurrentPort;
    private JLabel lblExt;
    private JLabel lblHttpHost;
    private JLabel lblHttpPort;
    private JLabel lblHttpsHost;
    private JLabel lblHttpsPort;
    private JLabel lblImpresoraUsada;
    private JLabel lblSetAsWinServ;
    private JLabel lblSetAtWinStart;
    private JLabel lblTitleProxy;
    private JLabel lblWindowsNumberIntervalo;
    private JPanel monitoresPanel;
    private JPanel panelDescargas;
    private JPanel panelEmail;
    private JPanel panelTestContainer;
    private JRadioButton radioDatabase;
    private JRadioButton radioDirectory;
    private JRadioButton rbtnProd;
    private JRadioButton rbtnTest;
    private JCheckBox reDownPDF;
    private JCheckBox reSendMessage;
    private JScrollPane selectorScroller;
    private JCheckBox sendXML;
    private JTabbedPane tabbedPaneConfig;
    /**
     * Series and their email PDF designs. getDataSendEmail reads it row by row when saving.
     */
    private JTable tblSerieYDisenoTabEnvios;
    private JTextField txtAsunto;
    private JTextField txtDBPort;
    private JTextField txtDirDescargas;
    private JTextField txtDirProcessed;
    private JTextField txtDirWatcher;
    private JTextField txtExt;
    private JTextField txtHttpHost;
    private JTextField txtHttpPort;
    private JTextField txtHttpsHost;
    private JTextField txtHttpsPort;
    private JTextArea txtMensaje;
    private JPasswordField txtPass;
    private JTextField txtUser;
    private JCheckBox zipAttach;
    // End of variables declaration//GEN-END:variables

    /**
     * Loads the available designs. It also handles the animated refresh image.
     *
     * @param loadAll
     *
     * @param actionBy
     */
    public void loadDesigns(JButton actionBy, boolean loadAll) {
        // A click while a load is running is dropped. loadingDesigns goes down only when the
        // waiter sees the task finish.
        if (loadingDesigns == true) {
            return;
        }
        try {
            // A new single-thread executor is used for each load. Calling shutdown right after
            // submit lets its thread end once the task completes, without cancelling the task.
            ExecutorService service = Executors.newSingleThreadExecutor();
            Future task = service.submit(new CFDDesignsLoader(loadAll));
            service.shutdown();
            // Raised only after the task was submitted. An exception before this point leaves the
            // flag down, so the user can click again.
            loadingDesigns = true;
            // The waiter polls the Future on its own thread, so the event thread stays free to
            // repaint while the remote calls run.
            CFDDesignsLoaderWaiter waiter = new CFDDesignsLoaderWaiter(task, actionBy);
            new Thread(waiter).start();
        } catch (Exception e) {
            logger.error("Ha ocurrido un error al cargar los diseÑs", e);
        }
    }

    @Action
    public void btnCargarConfDefault() {
    }

    /**
     * Validates the whole form, then copies it into the MonitorConfig of monitorID. Mode,
     * environment, login and watcher are always set. Downloads are set for every mode but
     * AUTOFACTURA. Designs, printing and email are set only in GENERAR.
     */
    private void saveConfigState(String monitorID) throws InvalidDataException {
        logger.debug("Guardando config state " + monitorID);
        /**
         * Validaciones: *El usuario ha ingresado username y password *Hay un directorio elegido para vigilar *Se va a
         * enviar documentos por email? entonces debe de haberse elegido un diseño de email *No se debe monitorear el
         * mismo directorio que usado por otro monitor.
         */
        String error = validateInputs();
        // Nothing is stored when validation fails. Callers show the message and keep the current
        // monitor selected.
        if (error != null) {
            throw new InvalidDataException(error);
        }

        /**
         * Determinar si no es la primera vez en reconfigurarse, de modo que entonces se podrá obtener un monitor
         * previaente configurado para usar el existingWatcher.
         */
        MonitorConfig mConfig = null;
        WatcherConfig existingWatcher = null;
        // A saved monitor is edited in place and keeps its watcher object. A monitor still pending
        // in tempMonitores is not found in config, so it is rebuilt here and replaces its entry.
        if (config.getMonitor(monitorID) != null) {
            mConfig = config.getMonitor(monitorID);
            existingWatcher = mConfig.getWatcherConfig();
        } else {
            mConfig = new MonitorConfig(null, monitorID);
        }

        /**
         * Modalidad seleccionada....
         */
        mConfig.setCurrentBehavior(modalidad);

        /**
         * Ambiente seleccionado
         */
        Ambiente env;
        // While the environment radios are hidden, the environment string loaded for the monitor
        // is used as is. Once setDefaultValues has shown them, the radio state decides and updates
        // the string.
        if (!rbtnProd.isVisible()) {
            env = Ambiente.valueOf(environment);
        } else {
            env = rbtnProd.isSelected() ? PRODUCCION : TESTING;
            environment = env.toString();
        }

        mConfig.setCurrentEnvironment(env);

        /**
         * Datos del usuario (username y password)
         */
        mConfig.setLoginConfig(getDataLogin());

        /**
         * Configuración de la forma en que el sistema vigilará cambios y actualizaciones del fuente de datos
         */
        mConfig.setWatcherConfig(getWatcherConfigFromGUI(existingWatcher));

        /**
         * En la modalidad de petición de autofacturas no hay configuración de descargas
         */
        if (modalidad != Modalidad.AUTOFACTURA) {
            // Every other mode gets its download flags and directory. getDataDownloads adds
            // designs only in GENERAR.
            mConfig.setDownloadsConfig(getDataDownloads(modalidad));
        }

        /**
         * Solo en la modalidad de generación se guardan los diseños, la impresión y el envío de emails.
         */
        if (modalidad == Modalidad.GENERAR) {

            mConfig.setPdfDesigns(getDataPDFDownDesigns());

            mConfig.setPrintConfig(getDataPrintConfig());

            PDFEmailDesignsConfig pdfEmailDesigns = new PDFEmailDesignsConfig();

            // Stores the email design map as last loaded or fetched. It is not rebuilt from the
            // combo.
            pdfEmailDesigns.setPdfEmailDesigns(disenosEmail);
            mConfig.setPdfEmailDesigns(pdfEmailDesigns);
            mConfig.setSendEmailConfig(getDataSendEmail());

        }

        // Saved monitors are updated in config at once. New ones wait in tempMonitores, which
        // Cancelar discards.
        if (config.getMonitor(monitorID) != null) {
            /**
             * Si es una reconfiguración si se guarda de inmediato
             */
            config.setMonitorConfig(mConfig, monitorID);
        } else {
            /**
             * Si es un monitor nuevo queda en tempMonitores hasta que se confirma que definitivamente SI se quiere
             * guardar la nueva configuración.
             */
            tempMonitores.put(monitorID, mConfig);
        }

    }

    @Action
    public void btnGuardarAction() {

        // The selected combo item names the monitor whose values are on screen, because every
        // switch loads it.
        String monitorID = (String) cbMonitorConfig.getSelectedItem();
        try {
            // The shown monitor is saved first. A validation failure aborts before any pending
            // monitor reaches config.
            saveConfigState(monitorID);

            Set<String> set = tempMonitores.keySet();
            Iterator<String> setIt = set.iterator();
            while (setIt.hasNext()) {
                String tempId = setIt.next();
                MonitorConfig mc = tempMonitores.get(tempId);
                // Moves every pending monitor into config, including the one just saved if it was
                // new.
                config.setMonitorConfig(mc, tempId);
            }

            // Applied after the monitors are stored. It may move or re-create the local database
            // on another port.
            readTabAvanzado();

            // On first boot the application gets the handler for the first time. Later it is asked
            // to update from it.
            if (isFirstBoot) {
                logger.debug("Setting config");
                ERPClientApp.getApplication().setConfig(config);

            } else {
                logger.debug("Updating config");
                ERPClientApp.getApplication().updateConfig(config);
            }

            ERPClientApp.getApplication().getConfig().getAllConfigs();

            logger.debug("Se va a escribir configuración");
            // Written to storage before the dialog closes. If validation failed, neither happens
            // and the dialog stays open.
            config.writeConfig();
            logger.debug("Ocultando ventana configuración");
            dispose();

        } catch (InvalidDataException e) {
            JOptionPane.showMessageDialog(rootPane, e.getMessage(), "[ERROR]", JOptionPane.WARNING_MESSAGE);
            txtUser.requestFocusInWindow();
        }
    }

    /**
     * The user name is trimmed when stored. The password is kept exactly as typed.
     */
    private LoginConfig getDataLogin() {
        LoginConfig login = new LoginConfig();
        login.setUserName(txtUser.getText().trim());
        login.setPass(new String(txtPass.getPassword()));
        return login;
    }

    /**
     * Fills a DirectoryWatcherConfig from the General tab. It reuses conf when given;
     * getWatcherConfigFromGUI nulls a database config first, so the cast holds. The extension is
     * lower-cased, for example "TXT" becomes "txt". "Cualquier archivo" stores an empty extension.
     */
    private WatcherConfig getDirectoryWatcherFromGUI(WatcherConfig conf) {
        DirectoryWatcherConfig watch = null;
        if (conf == null) {
            watch = new DirectoryWatcherConfig();
        } else {
            watch = (DirectoryWatcherConfig) conf;
        }
        watch.setDirUploads(new File(txtDirWatcher.getText()));
        // A saved interval above 30 wins over the clamped slider value.
        if (manualConfInterval > -1) {
            watch.setInterval(manualConfInterval);
        } else {
            watch.setInterval(intervalo.getValue());
        }
        watch.setDelayToSend(intDelayToSend);
        watch.setFileExtension(chBoxSinExt.isSelected() ? "" : txtExt.getText().toLowerCase());
        watch.setRecursive(chRecursivo.isSelected());

        boolean delete = checkEliminarArchivo.isSelected();
        watch.setDelProcessed(delete);
        // With delete off, a blank "Mover a" field stores null, which means files are not moved.
        // With delete on, a reused config keeps its previous destination.
        if (!delete) {
            String dirProcessed = StringUtils.stripToEmpty(txtDirProcessed.getText());
            File fileProcessed = null;
            if (dirProcessed.length() > 0) {
                fileProcessed = new File(dirProcessed);
            }

            watch.setDirMoveProcessed(fileProcessed);
        }

        return watch;
    }

    /**
     * Copies every field of the database panel into a DatabaseWatcherConfig, reusing conf when
     * given. The interval follows the same rule as for directory watchers.
     */
    private WatcherConfig getDatabaseWatcherFromGUI(WatcherConfig conf) {
        DatabaseWatcherConfig dbWatch = null;
        if (conf == null) {
            dbWatch = new DatabaseWatcherConfig();
        } else {
            dbWatch = (DatabaseWatcherConfig) conf;
        }
        dbWatch.setDriver(databaseConfigPanel.getDriver());
        dbWatch.setUrl(databaseConfigPanel.getUrl());
        dbWatch.setUser(databaseConfigPanel.getDBUser());
        dbWatch.setPass(databaseConfigPanel.getDBPass());
        dbWatch.setQuery(databaseConfigPanel.getQuery());
        dbWatch.setColumnas(databaseConfigPanel.getColumnas());
        dbWatch.setUnicidad(databaseConfigPanel.getUnicidad());
        dbWatch.setDelayToSend(intDelayToSend);
        if (manualConfInterval > -1) {
            dbWatch.setInterval(manualConfInterval);
        } else {
            dbWatch.setInterval(intervalo.getValue());
        }

        return dbWatch;
    }

    /**
     * Crea un objeto WatcherConfig a partir de lo establecido en la GUI, ya sea un DirectoryWatcherConfig o un
     * DatabaseWatcherConfig
     *
     * @param conf Un WatcherConfig previo ó null, si es null se crea un nuevo WatcherConfig, si no es null, se le
     * actualizan los valores.
     *
     * @return
     */
    private WatcherConfig getWatcherConfigFromGUI(WatcherConfig conf) {
        // The radio and the panel's visibility must agree. If neither pair does, null is stored as
        // the watcher, and isMinimumConfigSet treats such a monitor as not configured.
        if (radioDatabase.isSelected() && databaseConfigPanel.isVisible()) {
            // A switch of monitor type discards the old config, so fields of the other type don't
            // linger.
            if (conf instanceof DirectoryWatcherConfig) {
                // Si antes era de tipo directorio se crea un nuevo config
                conf = null;
            }
            return getDatabaseWatcherFromGUI(conf);
        } else if (radioDirectory.isSelected() && directoryPanel.isVisible()) {
            if (conf instanceof DatabaseWatcherConfig) {
                // Si antes era de tipo base de datos se crea un nuevo config
                conf = null;
            }
            return getDirectoryWatcherFromGUI(conf);
        }
        return null;
    }

    /**
     * Copies the download flags and directory for any mode. In GENERAR it also stores the default
     * PDF design and each serie's design list.
     */
    private DownloadsConfig getDataDownloads(Modalidad modalidad) {
        DownloadsConfig downs = new DownloadsConfig();
        downs.setDownloadXML(checkXML.isSelected());
        downs.setDownloadPDF(checkPDF.isSelected());
        downs.setDownloadAllowed(checkBoxDescargas.isSelected());
        downs.setDownloadsDir(new File(txtDirDescargas.getText()));
        downs.setReDownloadFiles(reDownPDF.isSelected());

        /**
         * Solo en la modalidad de generación se guardan el diseño predeterminado y los diseños por serie.
         */
        if (modalidad == Modalidad.GENERAR) {

            // Fallback default design id, used when "Seleccione" is still chosen and
            // disenosFactura contains this id.
            Long cfdiImpreso = 368838L;

            String cbSelecteditem1 = (String) cbDisenosFacturaTabDescargas.getSelectedItem();
            // A chosen description is mapped back to its id. A description not found in
            // disenosFactura leaves the default unset.
            if (cbSelecteditem1 != null && !cbSelecteditem1.equals("Seleccione") && !cbSelecteditem1.isEmpty()) {
                Long key = getKeyBySelectedItem(cbSelecteditem1, disenosFactura);
                if (key != null) {
                    downs.setDisenoDefault(key);
                }
            } else if ("Seleccione".equals(cbSelecteditem1) && disenosFactura.containsKey(cfdiImpreso)) {
                downs.setDisenoDefault(cfdiImpreso);
                logger.debug("Algo extraño pasó, se pondrá como diseño predeterminado el id: " + cfdiImpreso);
            }

            try {
                // Rebuilt from scratch on every save from the selector rows only. A serie whose
                // selector was removed therefore disappears from the saved map.
                seriesPDF = new HashMap<String, List<Long>>();
                int componentsCount = designSelectorPanelDownloads.getComponentCount();
                String serie = null;
                for (int j = 0; j < componentsCount; j++) {
                    Component c = designSelectorPanelDownloads.getComponent(j);

                    if (c instanceof PDFDesignSelector) {
                        List<Long> selectedDisenos = new ArrayList<Long>();
                        List<Object> auxSelected = ((PDFDesignSelector) c).getSelected();
                        serie = ((PDFDesignSelector) c).getSerieValue();
                        serie = StringUtils.stripToEmpty(serie);
                        for (Object selected : auxSelected) {
                            // Each chosen description becomes its id. For example, "Factura A" and
                            // "Nómina B" for serie "X" give "X" mapped to the two ids, and a
                            // description with no match adds null.
                            selectedDisenos.add(getKeyBySelectedItem(selected.toString(), disenosFactura));
                        }
                        // A serie with no design chosen is only logged and left out of the map.
                        if (serie != null && !selectedDisenos.isEmpty()) {
                            seriesPDF.put(serie, selectedDisenos);
                        } else {
                            logger.warn("No se seleccionó ningun diseño para la serie:" + serie);
                        }
                    }
                }
                downs.setPdfSeries(seriesPDF);

            } catch (Exception e) {
                logger.debug("Error al guardar los diseños con su serie.", e);
            }
        }

        return downs;
    }

    /**
     * Stores the whole id-to-description map of PDF designs, so loadDownloadsTab can rebuild
     * combos and selectors without a remote call.
     */
    private PDFDownloadsDesignsConfig getDataPDFDownDesigns() {

        PDFDownloadsDesignsConfig pdfDisenosFatura = new PDFDownloadsDesignsConfig();
        pdfDisenosFatura.setDesignsConfig(disenosFactura);
        return pdfDisenosFatura;
    }

    /**
     * Copies the email options and maps the chosen email and default PDF descriptions back to ids.
     * It also stores one design id per serie from the Envíos table.
     */
    private SendEmailConfig getDataSendEmail() {

        SendEmailConfig send = new SendEmailConfig();

        send.setSendAllowed(checkBoxEmail.isSelected());
        send.setZipAttach(zipAttach.isSelected());
        send.setSendXML(sendXML.isSelected());
        send.setSubject(txtAsunto.getText());
        send.setMessageBody(txtMensaje.getText());
        send.setReSendEmail(reSendMessage.isSelected());

        try {
            // If nothing is chosen, the email design id is null. Any exception, such as a missing
            // design map, is only logged and the save goes on.
            String selectedEmailDesign = (String) cbDisenosEmail.getSelectedItem();
            Long idEmailDesign = getKeyBySelectedItem(selectedEmailDesign, disenosEmail);
            send.setEmailDesign(idEmailDesign);
        } catch (Exception e) {
            logger.debug("Error al obtner el diseño de email", e);
        }

        String cbSelectedItem2 = (String) cbDisenosFacturaTabEnvios.getSelectedItem();
        // "Seleccione" and blank mean no default PDF design. validateInputs then rejects rows
        // without a design.
        if (cbSelectedItem2 != null && !cbSelectedItem2.isEmpty() && !cbSelectedItem2.equals("Seleccione")) {
            Long key2 = getKeyBySelectedItem(cbSelectedItem2, disenosFactura);
            if (key2 != null) {
                send.setDefaultPDFDesign(key2);
            }
        }
        try {
            // Rebuilt from the table on every save. A row whose Diseño cell is empty stores null
            // for its serie.
            seriesEmail = new HashMap<String, Long>();
            if (tblSerieYDisenoTabEnvios.getRowCount() > 0) {
                for (int i = 0; i < tblSerieYDisenoTabEnvios.getRowCount(); i++) {
                    String selectedItem = (String) tblSerieYDisenoTabEnvios.getValueAt(i, 1);
                    Long idDesign = getKeyBySelectedItem(selectedItem, disenosFactura);
                    String serie = (String) tblSerieYDisenoTabEnvios.getValueAt(i, 0);
                    seriesEmail.put(serie, idDesign);

                }
            }
            send.setMailSeries(seriesEmail);

        } catch (Exception e) {
            logger.debug("Problema a la hora de guardar los diseños y series para envío de emails", e);
        }

        return send;
    }

    /**
     * With automatic printing off, a blank PrintConfig is returned. A printer chosen earlier is
     * then not kept for this monitor.
     */
    private PrintConfig getDataPrintConfig() {

        PrintConfig print = new PrintConfig();

        boolean automaticPrint = checkImpresionAutomatica.isSelected();
        if (automaticPrint) {
            print.setAutomaticPrintEnabled(automaticPrint);
            print.setPrinterName(lblImpresoraUsada.getText());
            print.setPrintAttrs(printAttrs);
            logger.info("Impresión automática activada");
            logger.info("Se usará la impresora: " + lblImpresoraUsada.getText());
        }
        return print;
    }

    /**
     * Resolves the database port from txtDBPort. Blank on first boot gives --port or 9001; blank on a
     * reconfiguration gives -1 and nothing changes. "abc" gives 9001 with a warning, and on a
     * reconfiguration that 9001 is also passed to changeDBPort because the field is not blank.
     * "9100" on a reconfiguration sets CONFIG.DB_PORT to 9100 and asks the application to move
     * there. validateInputs parses the port only on first boot, so later non-numeric input reaches
     * the 9001 fallback here.
     */
    private void readTabAvanzado() {
        String sDBPort = txtDBPort.getText();
        Integer dbPort = -1;
        try {
            if (sDBPort.isEmpty() && isFirstBoot) {
                dbPort = CONFIG.PORT_COMMAND_SET ? CONFIG.DB_PORT : 9001;
            } else if (!sDBPort.isEmpty()) {
                dbPort = Integer.valueOf(sDBPort);
            }
        } catch (NumberFormatException e) {
            logger.warn("No se puede usar el puerto especificado, se usará 9001");
            dbPort = Integer.valueOf("9001");
        }

        // -1 comes from a blank field on a reconfiguration. CONFIG.DB_PORT is then left unchanged.
        if (dbPort == null || dbPort == -1) {
            //NOP
        } else {
            CONFIG.DB_PORT = dbPort;
            if (isFirstBoot) {
                CONFIG.DB_PORT = dbPort;
            } else {
                CONFIG.DB_PORT = dbPort;
                logger.debug("Intentando cambiar el puerto de la base de datos");
                logger.debug("sDBPort = " + sDBPort);
                if (!sDBPort.isEmpty()) {
                    // If the running database cannot move, a new one is initialised on the
                    // requested port with CONFIG.getDBArgsWithPort(), which reads the
                    // CONFIG.DB_PORT just set.
                    if (!ERPClientApp.getApplication().changeDBPort(dbPort)) {
                        logger.debug("No se pudo cambiar el puerto de la base de datos");
                        logger.debug("Se intentará inicializar una nueva base de datos en el puerto: " + dbPort);
                        CONFIG.DB_PORT = dbPort;
                        ERPClientApp.getApplication().initializeDB(CONFIG.getDBArgsWithPort());
                    }
                }
            }
        }
    }

    /**
     * Cancelling discards every edit, including pending monitors in tempMonitores. If the saved
     * configuration has no usable first monitor, the user must confirm: "Sí" disposes the dialog
     * and exits the application, and "No" keeps the dialog open.
     */
    @Action
    public void btnCancelarAction() {
        /**
         * Se verifica si ya se ha guardado primero una configuración, de no ser asi se advierte al usuario que si
         * elige salir al dar click en el botón "Cancelar" se cerrara el programa.
         */
        if (!isMinimumConfigSet()) {
            int respuesta = JOptionPane.showConfirmDialog(rootPane, "Esta seguro que desea salir sin haber \n"
                    + " creado configuración de monitoreo? \n\n"
                    + " Si selecciona \"Sí\" se cerrará la aplicación\n", "Aviso", JOptionPane.YES_NO_OPTION);
            if (respuesta == JOptionPane.YES_OPTION) {
                dispose();
                ERPClientUtils.exitApp();
            }
        } else {
            dispose();
        }

    }

    /**
     * Only the first monitor is inspected. Config must exist and be non-empty, and that monitor
     * must carry both a watcher and a login config.
     */
    private boolean isMinimumConfigSet() {
        MonitorConfig monConfig = null;
        if (config == null || (monConfig = config.getFirst()) == null) {
            return false;
        } else {
            if (config.getAllConfigs().isEmpty()) {
                return false;
            }
            WatcherConfig cWatch = monConfig.getWatcherConfig();
            LoginConfig cLogin = monConfig.getLoginConfig();
            if (cWatch == null || cLogin == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the chooser at the parent of the typed path. JOptionPane.OK_OPTION and
     * JFileChooser.APPROVE_OPTION are both 0, so the comparison accepts the chooser's approval.
     */
    @Action
    public void seleccionarDirectorio() {
        chooserWatcher.setDialogTitle("Seleccionar directorio para escanear");
        File currDir = getCurrentFile(txtDirWatcher);
        chooserWatcher.setCurrentDirectory(currDir);
        int result = chooserWatcher.showDialog(this, "Seleccionar");
        if ((chooserWatcher.getSelectedFile() != null) && result == JOptionPane.OK_OPTION) {
            txtDirWatcher.setText(chooserWatcher.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Returns the parent of the path in the field, for example "C:\in\files" gives "C:\in", or
     * null when the field is blank or the path has no parent. A null directory makes JFileChooser
     * open at its default directory.
     */
    private File getCurrentFile(JTextField txtDir) {
        String prevDir = txtDir.getText();
        File dir = null;

        if (!prevDir.isEmpty()) {
            try {
                File currentDir = new File(prevDir);
                dir = currentDir.getParentFile();
            } catch (Exception e) {
            }
        }
        return dir;
    }

    @Action
    public void btnSelecDescargarsDir() {
        chooserDescargas.setDialogTitle("Seleccionar directorio de descargas");
        File currDir = getCurrentFile(txtDirDescargas);
        // With no downloads path typed yet, the chooser starts beside the watched directory.
        if (currDir == null) {
            currDir = getCurrentFile(txtDirWatcher);
        }

        chooserDescargas.setCurrentDirectory(currDir);
        int result = chooserDescargas.showDialog(this, "Seleccionar");
        if ((chooserDescargas.getSelectedFile() != null) && result == JOptionPane.OK_OPTION) {
            try {
                // The canonical path is stored, so ".." and "." segments are resolved before
                // validateInputs compares it with the watched directory.
                txtDirDescargas.setText(chooserDescargas.getSelectedFile().getCanonicalPath());
            } catch (IOException ex) {
                logger.error("IOException", ex);
            }
        }
    }

    @Action
    public void checkBoxEmail() {
    }

    @Action
    public void checkBoxDescargarPDF() {
    }

    @Action
    public void btnRegWinServiceAction() {
    }

    @Action
    public void btnSetWinStartAction() {
    }

    @Action
    public void btnImpresoraAction() {
    }

    /**
     * Removes rows one at a time from the front. The cast requires a DefaultTableModel, which the
     * Envíos table uses.
     */
    private void clearTable(JTable table) {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }
    }

    /**
     * Revisa todos los monitores, excepto el actualmente cargado, en busca de alguno que ya use el directorio.
     *
     * @param dir Directorio a revisar
     *
     * @return <tt>true</tt> si ya esta siendo usado, <tt>false</tt> si no lo está
     */
    private boolean isDirMonitorAlreadyUsed(File dir) {
        // Saved monitors are copied after pending ones, so a saved monitor wins if an ID appears
        // in both. The monitor being edited is removed so it does not clash with itself.
        HashMap<String, MonitorConfig> all = new HashMap<String, MonitorConfig>();
        all.putAll(tempMonitores);
        all.putAll(config.getAllConfigs());
        all.remove(currentLoadedMonitorID);

        Set keyset = all.keySet();
        Iterator it = keyset.iterator();

        WatcherConfig wc = null;
        MonitorConfig mc = null;

        while (it.hasNext()) {
            String key = (String) it.next();
            mc = all.get(key);
            wc = mc.getWatcherConfig();
            // Only directory watchers are compared. Database watchers never count as using a
            // directory.
            if (wc instanceof DirectoryWatcherConfig) {
                DirectoryWatcherConfig dwc = (DirectoryWatcherConfig) wc;
                File cDir = dwc.getWatcherDir();
                try {
                    // Canonical paths are compared, so "C:\in" and "C:\in\." match. An IOException
                    // ends the whole search with "not used".
                    if (dir.getCanonicalPath().equals(cDir.getCanonicalPath())) {
                        return true;
                    }
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Validaciones antes de guardar, revisa que como mínimo: El configurador haya introducido username y password no
     * vacíos. Si la modalidad no es autofacturación, el usuario debe ser una dirección de correo. Hay un directorio
     * elegido para vigilar que no use otro monitor. Si se especifico que se enviarán documentos por email entonces debe
     * de haberse elegido un diseño para el email. En el primer arranque, el puerto especificado para la base de datos
     * esta libre y se puede usar.
     *
     * @return El mensaje de error si existe alguno, o de lo contrario null
     */
    private String validateInputs() {

        String error = null;
        int indexOfArroba;

        // Validad autenticación
        {
            // The user name is checked exactly as typed. getDataLogin trims it only when storing.
            String userName = txtUser.getText();
            int passLenght = txtPass.getPassword().length;
            if (userName.isEmpty() || passLenght <= 0) {
                return "Datos de auntenticación no válidos";
            }

            // Validar modalidad y autenticación
            if (modalidad != Modalidad.AUTOFACTURA && !userName.contains("@")) {
                // Every mode except AUTOFACTURA needs an e-mail-like user name.
                return "Datos de auntenticación no válidos";
            }
            // The "@" must not be the last character. "a@" has length 2 and "@" at index 1, so 1
            // <= 1 rejects it, while "a@b" passes. A name without "@", allowed in AUTOFACTURA,
            // gives index -1 and passes when non-empty.
            indexOfArroba = userName.indexOf("@");
            if ((userName.length() - 1) <= indexOfArroba) {
                return "Datos de auntenticación no válidos";
            }
        }

        // Validar monitoreo de archivos/base de datos
        if (radioDirectory.isSelected()) {
            // Validar directorio de escaneo
            if (txtDirWatcher.getText() == null || txtDirWatcher.getText().isEmpty()) {
                return "No se ha seleccionado un directorio para escanear";
            }

            // Checks that no other monitor, saved or pending, already watches this directory.
            File f = new File(txtDirWatcher.getText());
            if (isDirMonitorAlreadyUsed(f)) {
                return "El directorio " + f + " ya está siendo usado por otro monitor.";
            }

            // Validar tipo de archivo a monitorear
            if (!chBoxSinExt.isSelected()) {
                // With "Cualquier archivo" unchecked, an extension is required.
                if (txtExt.getText() == null || txtExt.getText().isEmpty()) {
                    return "No se ha seleccionado el tipo de extensión";
                }
            }
        } else if (radioDatabase.isSelected()) {

            // The database panel validates its own fields and returns a message or null.
            String msg = databaseConfigPanel.validateInputs();
            if (msg != null) {
                return msg;
            }
        }

        // Validad descargas
        {
            if (checkBoxDescargas.isSelected()) {

                if (txtDirDescargas.getText().isEmpty()) {
                    return "No se ha seleccionado un directorio para descargas";
                }
                // Compares the typed paths ignoring case. For example, "C:\Data" and "c:\data"
                // count as the same directory.
                if (txtDirWatcher.getText().toLowerCase().equals(txtDirDescargas.getText().toLowerCase())) {
                    return "El directorio de descargas no puede ser el mismo que el de monitoreo de archivos";

                }
                // TIMBRAR may enable downloads with no file type checked. Every other mode needs
                // PDF or XML.
                if (!checkPDF.isSelected() && !checkXML.isSelected() && modalidad != Modalidad.TIMBRAR) {
                    return "Debe seleccionar el tipo de archivo que desea descargar";
                }
                if (checkPDF.isSelected()) {
                    // PDF downloads need the series selectors to be loaded first, except in
                    // TIMBRAR.
                    if (designSelectorPanelDownloads.getComponentCount() <= 0 && modalidad != Modalidad.TIMBRAR) {
                        return "No ha cargado las series para descargar, \n porfavor, haga click en el boton refrescar";
                    }

                    int selectorsCount = designSelectorPanelDownloads.getComponentCount();
                    for (int i = 0; i < selectorsCount; i++) {
                        if (designSelectorPanelDownloads.getComponent(i) instanceof PDFDesignSelector) {
                            PDFDesignSelector selector = (PDFDesignSelector) designSelectorPanelDownloads.getComponent(i);
                            List<Object> selectedItems = selector.getSelected();
                            // The serie named in the message is the selector's accessible name.
                            String serie = selector.getAccessibleContext().getAccessibleName();
                            // A null selection list passes. Only an empty list makes a serie fail.
                            if (selectedItems != null && selectedItems.isEmpty()) {
                                return "Pestaña Descargas:\n"
                                        + "Debe seleccionar al menos un diseño de PDF para cada serie.\n"
                                        + "Falta elegir para la serie \"" + serie + "\"";
                            }
                        }
                    }
                }

                String printer = lblImpresoraUsada.getText();
                boolean printEnabled = checkImpresionAutomatica.isSelected();
                // Automatic printing needs a printer name in the label, which
                // btnSelecPrinterAction fills.
                if (printEnabled && (printer == null || printer.isEmpty())) {
                    return "Se ha activado la impresión automática, sin embargo, no se seleccionóo una impresora.";
                }
            }
        }
        // Validar envios email
        {
            if (checkBoxEmail.isSelected()) {
                String mensaje = "Tiene activo el envío de emails pero \n";
                // Email sending needs a real email design, not the "Seleccione" placeholder.
                if (cbDisenosEmail.getSelectedItem() == null || cbDisenosEmail.getSelectedItem().equals("Seleccione")) {
                    return mensaje = mensaje + " no se ha seleccionado un diseño de correo";

                }
                // Email sending needs the series table to be loaded.
                if (tblSerieYDisenoTabEnvios.getModel().getRowCount() <= 0) {
                    return mensaje = mensaje + " no ha cargado las series para enviar, \n porfavor, haga click en el icono refrescar";

                }

                int rows = tblSerieYDisenoTabEnvios.getRowCount();
                if (rows > 0) {
                    for (int i = 0; i < rows; i++) {
                        // A row without a design passes as long as a default design other than
                        // "Seleccione" is chosen.
                        if (tblSerieYDisenoTabEnvios.getValueAt(i, 1) == null && cbDisenosFacturaTabEnvios.getSelectedItem().equals("Seleccione")) {
                            return "Si hay series sin diseño debe seleccionar uno predeterminado (Pestaña Envios)";
                        }
                    }
                }

            }
        }
        // Validar configuración avanzada
        {
            // The port is checked only on first boot. Later, readTabAvanzado falls back to 9001
            // for text that is not a number.
            String sDBPort = Utils.cleanString(txtDBPort.getText());
            boolean isPortAvailable = false;
            try {
                if (!sDBPort.isEmpty() && isFirstBoot == true) {
                    Integer dbPort = java.lang.Integer.parseInt(sDBPort);
                    try {
                        // An IllegalArgumentException from CONFIG.isPortAvailable is shown to the
                        // user as the error text.
                        isPortAvailable = CONFIG.isPortAvailable(dbPort);
                    } catch (IllegalArgumentException e) {
                        return e.getMessage();
                    }
                    if (!isPortAvailable) {
                        return "El puerto elegido para la base de datos ya esta siendo usado por otra aplicación";
                    }
                }

            } catch (NumberFormatException e) {
                logger.error("NumberFormatException: " + sDBPort);
                return "El puerto ingresado para la base de datos es invalido";
            }

            // Proxy ports must parse as integers when given. Proxy hosts are not checked.
            String sPort = txtHttpPort.getText().trim();
            try {
                if (!sPort.isEmpty()) {
                    java.lang.Integer.parseInt(sPort);
                }
            } catch (Exception e) {
                return "La configuración del proxy HTTP no es válida | " + e.getMessage();
            }

            sPort = txtHttpsPort.getText().trim();
            try {
                if (!sPort.isEmpty()) {
                    java.lang.Integer.parseInt(sPort);
                }
            } catch (Exception e) {
                return "La configuración del proxy HTTPS no es válida | " + e.getMessage();
            }
        }
        // Reached only when every check passed, so the result is null.
        return error;
    }

    /**
     * Enables or disables every direct child of the panel, and the direct children of each
     * JScrollPane child, which are its viewport and scrollbars rather than the view inside.
     * txtMensaje follows the requested state whatever panel is passed, provided the panel has at
     * least one child.
     */
    private void enableDisablePanelControls(boolean enable, JPanel panel) {
        Component[] emailComponents = panel.getComponents();
        if (enable) {
            for (Component c : emailComponents) {
                c.setEnabled(true);
                txtMensaje.setEnabled(true);
                if (c instanceof JScrollPane) {
                    JScrollPane js = (JScrollPane) c;
                    Component[] jsComponents = js.getComponents();
                    for (Component c2 : jsComponents) {
                        c2.setEnabled(true);
                    }
                }
            }
        }

        if (!enable) {
            for (Component c : emailComponents) {
                c.setEnabled(false);
                txtMensaje.setEnabled(false);
                if (c instanceof JScrollPane) {
                    JScrollPane js = (JScrollPane) c;
                    Component[] jsComponents = js.getComponents();
                    for (Component c2 : jsComponents) {
                        c2.setEnabled(false);
                    }
                }
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Metodos de load y get">
    //<editor-fold defaultstate="collapsed" desc="Métodos que cargan la configuración previa para el monitor">
    private void loadConfig(String monitorID) throws InvalidDataException {
        logger.debug("Cargando configuración para el monitor \"" + monitorID + "\"");
        // Pending monitors are looked up before saved ones.
        MonitorConfig mConfig = lookMonitor(monitorID);
        if (config != null) {
            currentLoadedMonitorID = monitorID;
            setSpecificGUIConf(false);
            loadGeneralTab(mConfig);
            loadDownloadsTab(mConfig);
            loadEnviosTab(mConfig);
        }
    }

    /**
     * Takes the application's config, lists every monitor ID before "Crear nuevo...", and loads
     * only config.getFirst() into the form. With no monitors nothing is loaded, and index 0 is
     * then "Crear nuevo...".
     */
    private void loadConfig() throws InvalidDataException {

        // Keeps cbMonitorConfigActionPerformed quiet while items are inserted and index 0 is
        // selected.
        loadingConfig = true;
        app = ERPClientApp.getApplication();
        config = app.getConfig();
        Set<String> set = config.getAllConfigs().keySet();
        Iterator setIt = set.iterator();

        boolean loadedFirst = false;

        /**
         * Hacer el loop de todos los monitores disponibles, insertarlos en el combo box que selecciona el monitor a
         * visualizar / reconfigurar.
         */
        while (setIt.hasNext()) {
            String monitorID = (String) setIt.next();
            insertarPenultimo(monitorID, cbMonitorConfig);
            if (!loadedFirst) {
                MonitorConfig mConfig = config.getFirst();
                currentLoadedMonitorID = mConfig.getMonitorID();
                if (config != null) {
                    modalidad = mConfig.getCurrentBehavior();
                    // Outside first boot this re-reads the mode of currentLoadedMonitorID through
                    // lookMonitor.
                    setSpecificGUIConf(isFirstBoot);
                    loadGeneralTab(mConfig);
                    loadDownloadsTab(mConfig);
                    loadEnviosTab(mConfig);
                }

                // Shows the database port currently in use.
                loadAvanzadoTab(mConfig);
                loadedFirst = true;
            }
        }
        cbMonitorConfig.setSelectedIndex(0);
        loadingConfig = false;
    }

    /**
     * Any failure while reading the environment or login becomes an InvalidDataException. On
     * startup that leads to create-new; when switching monitors it restores the previous monitor.
     */
    private void loadGeneralTab(MonitorConfig mConfig) throws InvalidDataException {

        try {
            environment = mConfig.getCurrentEnvironment().toString();
            Ambiente env = Ambiente.valueOf(environment);

            // Selecting a radio in code does not fire its action listener, so environment is set
            // directly above.
            if (PRODUCCION == env) {
                rbtnProd.setSelected(true);
            } else {
                rbtnTest.setSelected(true);
            }

            LoginConfig login = mConfig.getLoginConfig();
            username = login.getUserName();
            txtUser.setText(username);
            txtUser.requestFocusInWindow();
            password = login.getPass();
            txtPass.setText(password);

        } catch (Exception e) {
            logger.debug("error en loadGeneralTab  ", e);
            throw new InvalidDataException(e);
        }
        WatcherConfig watch = mConfig.getWatcherConfig();

        // Cargar la config y el intervalo del Watcher
        loadWatcherConfig(watch);
    }

    /**
     * Sets the slider and label from the interval, then shows the panel for the watcher type. An
     * interval of 45 clamps the slider to 30, keeps 45 in manualConfInterval and shows "45" in the
     * visible label. An interval of 12 moves the slider and label only.
     */
    private void loadWatcherConfig(WatcherConfig watch) {

        // Intervalo del watcher
        int interval = watch.getInterval();
        intervalo.setValue(interval);

        if (interval > intervalo.getMaximum()) {
            manualConfInterval = interval;
            lblWindowsNumberIntervalo.setText(Integer.toString(interval));
            lblWindowsNumberIntervalo.setVisible(true);
        } else {
            lblWindowsNumberIntervalo.setText(Integer.toString(interval));
        }

        // Dependiendo del tipo de watcherConfig poner la GUI en directorio o base de datos
        if (watch instanceof DirectoryWatcherConfig) {
            // Must run after setSpecificGUIConf, which always selects the directory type. A
            // database watcher switches the panels back here.
            loadDirWatcherConfig((DirectoryWatcherConfig) watch);
            radioDirectory.setSelected(true);
            directoryPanel.setVisible(true);
            databaseConfigPanel.setVisible(false);
            databaseConfigPanel.loadConfig(null);
        } else if (watch instanceof DatabaseWatcherConfig) {
            databaseConfigPanel.loadConfig((DatabaseWatcherConfig) watch);
            radioDatabase.setSelected(true);
            directoryPanel.setVisible(false);
            databaseConfigPanel.setVisible(true);
        } else {
            logger.warn("No se encontró configuración válida para el monitor, se esparaba " + DirectoryWatcherConfig.class + " o "
                    + DatabaseWatcherConfig.class + " y se obtuvo " + watch.getClass());
        }

    }

    /**
     * Fills the directory tab. An empty extension checks "Cualquier archivo", whose change
     * listener hides the extension field. Errors are only logged, so the tab may stay partly
     * filled.
     */
    private void loadDirWatcherConfig(DirectoryWatcherConfig watch) {

        try {
            directory = watch.getWatcherDir().toString();
            txtDirWatcher.setText(directory);

            String ext = watch.getFileExtension();
            if (ext.isEmpty()) {
                txtExt.setEnabled(true);
                chBoxSinExt.setSelected(true);
            } else {
                txtExt.setText(ext);
            }
            File processedDir = watch.getDirToMove();
            if (processedDir != null) {
                txtDirProcessed.setText(processedDir.toString());
            }
            chRecursivo.setSelected(watch.isRecursive());
            checkEliminarArchivo.setSelected(watch.isDelProcessed());

        } catch (Exception e) {
            logger.warn("Problemas al cargar configuración del monitor en pestaña GENERAL.", e);
        }
    }

    /**
     * Rebuilds the combo from the map's descriptions in map iteration order and puts "Seleccione"
     * at index 0. selected is a description, such as disenosFactura.get(id); when it is null,
     * "Seleccione" is selected.
     */
    private void insertIntoComboBox(JComboBox combo, Map<Long, String> disenos, Object selected) {
        combo.removeAllItems();
        for (Map.Entry<Long, String> e : disenos.entrySet()) {
            combo.addItem(e.getValue());
        }
        combo.insertItemAt("Seleccione", 0);
        if (selected != null) {
            combo.setSelectedItem(selected);
        } else {
            combo.setSelectedIndex(0);
        }
    }

    /**
     * Does nothing when the monitor has no DownloadsConfig, so the defaults from setDefaultValues
     * remain.
     */
    private void loadDownloadsTab(MonitorConfig mConfig) {
        DownloadsConfig downs = mConfig.getDownloadsConfig();
        if (downs != null) {
            Map<String, java.util.List<Long>> pdfSeries = null;
            File downDir = downs.getDownloadDir();
            if (downDir == null) {
                txtDirDescargas.setText("");
            } else {
                txtDirDescargas.setText(downs.getDownloadDir().toString());
            }
            pdfSeries = downs.getAllPDFSeries();
            checkBoxDescargas.setSelected(downs.isDownloadsAllowed());
            checkXML.setSelected(downs.isDownloadXMLAllowed());
            checkPDF.setSelected(downs.isDownloadPDFAllowed());
            reDownPDF.setSelected(downs.isReDownloadFiles());

            try {

                // Old selector rows are removed even when the monitor has no designs saved.
                cleanSelectorPanel();

                PDFDownloadsDesignsConfig disenos = mConfig.getPdfDesigns();
                // Reset to the monitor's own designs, so designs fetched for another monitor don't
                // carry over. loadEnviosTab uses this field next, so this tab must load first.
                disenosFactura = null;
                if (disenos != null && (disenosFactura = disenos.getDesignsConfig()) != null) {
                    setPDFDesignsForDownload(designSelectorPanelDownloads, disenosFactura, pdfSeries);
                    // Preselects the description of the saved default design. An unknown id gives
                    // null, which leaves "Seleccione" chosen.
                    insertIntoComboBox(cbDisenosFacturaTabDescargas, disenosFactura, disenosFactura.get(downs.getDisenoDefault()));
                }
            } catch (Exception e) {
                logger.warn("Problemas al cargar la información de diseños de facturas");
            }

            PrintConfig printConfig = mConfig.getPrintConfig();
            boolean printEnabled = false;
            boolean labelVisible = false;
            String printerName = null;
            try {
                // A missing PrintConfig is only logged, so automatic printing stays off and the
                // label hidden.
                printEnabled = printConfig.isAutomaticPrintEnabled();
                printerName = printConfig.getPrinterName();
                printAttrs = printConfig.getPrintAttrs();

                labelVisible = printerName != null && !printerName.isEmpty();
            } catch (Exception e) {
                logger.error("No se pudo cargar la configuración de impresión", e);
            }

            checkImpresionAutomatica.setSelected(printEnabled);
            lblImpresoraUsada.setText(printerName);
            lblImpresoraUsada.setVisible(labelVisible);
        }
    }

    /**
     * Fills the Envíos tab from the monitor's email settings. It needs disenosFactura already set
     * by loadDownloadsTab, because the series table shows design descriptions from that map.
     */
    private void loadEnviosTab(MonitorConfig mConfig) {

        PDFEmailDesignsConfig emailDes = mConfig.getPdfEmailDesigns();
        SendEmailConfig send = mConfig.getSendEmailConfig();

        // Las llamadas get en este método pueden ser null
        try {
            Map<Long, String> disenosPDF = mConfig.getPdfDesigns().getDesignsConfig();
            disenosEmail = emailDes.getPdfEmailDesigns();
            insertIntoComboBox(cbDisenosEmail, disenosEmail, disenosEmail.get(send.getEmailDesign()));
            // The default combo is filled while the table is still empty from setDefaultValues.
            // Selecting a non-first design in that combo rewrites every existing row, so filling
            // it after the rows would overwrite the saved per-series designs.
            insertIntoComboBox(cbDisenosFacturaTabEnvios, disenosPDF, disenosPDF.get(send.getDefaultPDFDesign()));
        } catch (Exception e) {
            logger.warn("Problemas al cargar los diseños de pestaña envíos ");
        }

        try {
            boolean emailEnabled = send.isSendAllowed();
            boolean sendXMLEnabled = send.isSendXMLAllowed();
            boolean zipAttachEnabled = send.isZipAttach();
            String asunto = send.getSubject();
            String mensaje = send.getMessageBody();

            checkBoxEmail.setSelected(emailEnabled);
            zipAttach.setSelected(zipAttachEnabled);
            sendXML.setSelected(sendXMLEnabled);
            reSendMessage.setSelected(send.isReSendEmail());
            txtAsunto.setText(asunto);
            txtMensaje.setText(mensaje);
            if (send.getEmailSeries() != null) {
                Map<String, Long> emailSeries = send.getEmailSeries();
                // One row per saved serie, each showing the description of its design id.
                setSeriesAndDesignToTable(tblSerieYDisenoTabEnvios, disenosFactura, emailSeries);
            }

        } catch (Exception e) {
            logger.warn("Problemas al cargar la configuración pestaña ENVIOS");
        }
    }

    private void loadAvanzadoTab(MonitorConfig c) {
        // Shows the port from CONFIG, not from the monitor passed in.
        lblCurrentPort.setText(CONFIG.DB_PORT + "");
    }

    /**
     * Resets every tab to the values a new monitor starts with. It also makes the environment
     * radios visible, after which saveConfigState takes the environment from them.
     */
    private void setDefaultValues() {
        txtUser.setText("");
        txtPass.setText("");
        rbtnTest.setSelected(true);
        txtDirWatcher.setText("");
        txtDirProcessed.setText("");
        txtExt.setText("txt");
        txtExt.setEditable(true);
        chBoxSinExt.setEnabled(true);
        chBoxSinExt.setSelected(false);
        chRecursivo.setSelected(false);
        checkEliminarArchivo.setSelected(false);
        cleanSelectorPanel();
        clearTable(tblSerieYDisenoTabEnvios);
        intervalo.setValue(6);
        checkBoxDescargas.setSelected(false);
        txtDirDescargas.setText("");
        checkPDF.setSelected(false);
        checkXML.setSelected(false);
        reDownPDF.setSelected(false);
        checkImpresionAutomatica.setSelected(false);
        cbDisenosFacturaTabDescargas.removeAllItems();
        lblImpresoraUsada.setVisible(false);
        lblImpresoraUsada.setText("");
        txtAsunto.setText("");
        txtMensaje.setText("");
        zipAttach.setSelected(false);
        sendXML.setSelected(false);
        reSendMessage.setSelected(false);
        checkBoxEmail.setSelected(false);
        cbDisenosEmail.removeAllItems();
        cbDisenosFacturaTabEnvios.removeAllItems();
        rbtnProd.setVisible(true);
        rbtnTest.setVisible(true);
        if (databaseConfigPanel != null) {
            databaseConfigPanel.loadDefaults();
        }
    }

    /**
     * Ajusta los controles de la GUI según la modalidad del monitor.
     *
     * @param crearNuevo <tt>true</tt> si es un monitor nuevo, en tal caso se usa la modalidad ya elegida
     */
    private void setSpecificGUIConf(boolean crearNuevo) {
        // Every mode starts from the same defaults before its own restrictions are applied.
        setDefaultValues();
        if (!crearNuevo) {
            // For an existing monitor the mode comes from its saved config. For a new one,
            // askMonitorModeAndName already set it.
            MonitorConfig mc = lookMonitor(currentLoadedMonitorID);
            modalidad = mc.getCurrentBehavior();
        }
        radioDatabase.setEnabled(true);
        radioDirectory.setEnabled(true);
        switch (modalidad) {
            // TIMBRAR watches only xml files, offers no PDF, email or printing, and locks the
            // monitor to the directory type.
            case TIMBRAR:
                txtExt.setText("xml");
                txtExt.setEditable(false);
                checkPDF.setVisible(false);
                checkXML.setVisible(true);
                chBoxSinExt.setEnabled(false);
                checkBoxEmail.setSelected(false);
                checkBoxEmail.setEnabled(false);
                enableDisablePanelControls(true, jPanel2);
                enableDisablePanelControls(false, panelDescargas);
                enableDisablePanelControls(false, panelEmail);
                btnSelectPrinter.setEnabled(false);
                checkImpresionAutomatica.setEnabled(false);
                radioDatabase.setEnabled(false);
                radioDirectory.setEnabled(false);
                break;
            // AUTOFACTURA turns off downloads, email and printing entirely. saveConfigState then
            // stores no download settings for it.
            case AUTOFACTURA:
                checkXML.setVisible(false);
                checkPDF.setVisible(false);
                checkBoxEmail.setSelected(false);
                checkBoxEmail.setEnabled(false);
                btnSelectPrinter.setEnabled(false);
                btnSelecDirDown.setEnabled(false);
                checkImpresionAutomatica.setEnabled(false);
                enableDisablePanelControls(false, panelDescargas);
                enableDisablePanelControls(false, panelEmail);
                txtDirDescargas.setEnabled(false);
                checkBoxDescargas.setEnabled(false);
                break;
            // GENERAR enables every download, design, print and email control.
            case GENERAR:
                checkPDF.setVisible(true);
                checkXML.setVisible(true);
                chBoxSinExt.setEnabled(true);
                checkBoxEmail.setEnabled(true);
                btnSelectPrinter.setEnabled(true);
                checkImpresionAutomatica.setEnabled(true);
                enableDisablePanelControls(true, jPanel2);
                enableDisablePanelControls(true, panelDescargas);
                enableDisablePanelControls(true, panelEmail);
                break;
            default:
                break;
        }
        // The downloads label follows the enabled state of its field, which AUTOFACTURA disables.
        jLabel8.setEnabled(txtDirDescargas.isEnabled());
        // Replaces the title set in initComponents with the mode's toString in parentheses.
        setTitle(String.format("  (%s)", modalidad.toString()));
        // The Windows buttons and the proxy fields are hidden for every mode.
        btnRegWinServ.setVisible(false);
        btnSetAtWinStart.setVisible(false);
        lblSetAsWinServ.setVisible(false);
        lblSetAtWinStart.setVisible(false);
        // Directory type is shown by default. loadWatcherConfig, called after this method,
        // switches to the database panel for database monitors.
        radioDirectory.setSelected(true);
        directoryPanel.setVisible(true);
        databaseConfigPanel.setVisible(false);
        txtHttpHost.setVisible(false);
        txtHttpPort.setVisible(false);
        txtHttpsHost.setVisible(false);
        txtHttpsPort.setVisible(false);
        lblTitleProxy.setVisible(false);
        lblHttpHost.setVisible(false);
        lblHttpPort.setVisible(false);
        lblHttpsHost.setVisible(false);
        lblHttpsPort.setVisible(false);
        btnAplicarProxy.setVisible(false);
    }

    /**
     * Asks for a mode and a unique monitor ID. The proposal is "Monitor", or "Monitor" plus saved
     * count plus pending count plus 1 when that ID exists; for example, 2 saved and 1 pending give
     * "Monitor4". The dialog is shown again while the entered ID exists, and a null mode means the
     * user cancelled.
     */
    private void askMonitorModeAndName() throws InvalidDataException {
        cbMonitorConfig.hidePopup();
        String initialMonitorID = "Monitor";
        Map monitores = config.getAllConfigs();
        if (lookMonitor(initialMonitorID) != null) {
            initialMonitorID = initialMonitorID + (monitores.size() + tempMonitores.size() + 1);
        }
        JPanelMonitorNameSelector optionPane = new JPanelMonitorNameSelector(this, "Configuración",
                "Seleccione la modalidad y el nombre de este monitor", initialMonitorID);
        optionPane.pack();
        optionPane.setLocationRelativeTo(this);
        optionPane.setVisible(true);
        // Se vuelve a pedir el nombre mientras ya exista un monitor con ese ID
        for (String enteredID = optionPane.getText(); lookMonitor(enteredID) != null; enteredID = optionPane.getText()) {
            // Repeats until the entered ID matches neither a saved nor a pending monitor.
            JOptionPane.showMessageDialog(null,
                    "Ya existe un monitor con el ID  \"" + enteredID + "\" \nporfavor, elija uno diferente.");
            optionPane.setVisible(true);
        }
        Modalidad selectedMode = optionPane.getSelectedMode();
        if (selectedMode == null) {
            throw new InvalidDataException("Creación de nuevo monitor cancelada");
        }
        modalidad = selectedMode;
        // Becomes the current monitor only after a mode was chosen. A cancel leaves the previous
        // ID in place.
        currentLoadedMonitorID = optionPane.getText();
    }

    /**
     * Inserts before the last entry so "Crear nuevo..." stays last. For example, [A, Crear
     * nuevo...] plus B gives [A, B, Crear nuevo...]. An empty combo simply gets the item appended.
     */
    private void insertarPenultimo(Object item, JComboBox jcb) {
        int idx = jcb.getItemCount() - 1;
        if (idx > -1) {
            ((DefaultComboBoxModel) jcb.getModel()).insertElementAt(item, idx);
        } else {
            jcb.addItem(item);
        }
    }

    /**
     * Creates an empty ConfigHandler if none exists and asks for mode and ID; a cancel propagates
     * as InvalidDataException. It then resets the form for that mode, lists the ID and registers a
     * pending MonitorConfig. Nothing reaches config until Guardar.
     */
    private void loadCreateNewConfig() throws InvalidDataException {
        if (config == null) {
            config = new ConfigHandler();
        }
        try {
            askMonitorModeAndName();
        } catch (InvalidDataException e) {
            throw e;
        }
        if (modalidad == null) {
            cbMonitorConfig.setSelectedItem(currentLoadedMonitorID);
        } else {
            MonitorConfig newMonitor = new MonitorConfig(null, directory);
            setDefaultValues();
            String monitorID = currentLoadedMonitorID;
            insertarPenultimo(monitorID, cbMonitorConfig);
            // The ID is in neither tempMonitores nor config yet. If the combo's action handler
            // runs on this selection, lookMonitor finds nothing and the handler does nothing.
            cbMonitorConfig.setSelectedItem(monitorID);
            newMonitor = new MonitorConfig(null, monitorID);
            newMonitor.setCurrentBehavior(modalidad);
            // crearNuevo is true, so the mode just chosen is used instead of a saved one.
            setSpecificGUIConf(true);
            // On a new monitor the current-port label shows the default that readTabAvanzado
            // applies when the field is left blank on first boot.
            lblCurrentPort.setText("Si no se especifica un puerto se usará 9001");
            // Registered as pending. saveConfigState later replaces this entry with the filled
            // config.
            tempMonitores.put(monitorID, newMonitor);
            requestFocus();
        }
    }
    //</editor-fold>

    public class JComboCheckBox extends JComboBox {

        /**
         * Every constructor calls addStuff, so every instance gets the checkbox renderer and the
         * toggle listener.
         */
        public JComboCheckBox() {
            addStuff();
        }

        public JComboCheckBox(JCheckBox[] items) {
            super(items);
            addStuff();
        }

        public JComboCheckBox(Vector items) {
            super(items);
            addStuff();
        }

        public JComboCheckBox(ComboBoxModel aModel) {
            super(aModel);
            addStuff();
        }

        /**
         * Installs the renderer and a listener, so picking a JCheckBox item toggles it instead of
         * only selecting it.
         */
        private void addStuff() {
            setRenderer(new ComboBoxRenderer());
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    itemSelected();
                }
            });
        }

        /**
         * Items that are not JCheckBox are selected normally and nothing is toggled.
         */
        private void itemSelected() {
            if (getSelectedItem() instanceof JCheckBox) {
                final JCheckBox jcb = (JCheckBox) getSelectedItem();
                jcb.setSelected(!jcb.isSelected());
            }
        }

        /**
         * Draws Component items directly in the list's selection colours, and other values through
         * one JLabel that is reused for every cell.
         */
        class ComboBoxRenderer implements ListCellRenderer {

            private JLabel defaultLabel;

            public ComboBoxRenderer() {
                // ComboBoxRenderer itself has no setOpaque, so this call makes the enclosing
                // JComboCheckBox opaque.
                setOpaque(true);
            }

            @Override
            public Component getListCellRendererComponent(JList list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {

                if (value instanceof Component) {
                    Component c = (Component) value;
                    if (isSelected) {
                        c.setBackground(list.getSelectionBackground());
                        c.setForeground(list.getSelectionForeground());
                    } else {
                        c.setBackground(list.getBackground());
                        c.setForeground(list.getForeground());
                    }
                    return c;
                } else {
                    if (defaultLabel == null) {
                        // The label is created on first use and then only gets new text, so every
                        // cell that is not a component shares one instance.
                        defaultLabel = new JLabel(value.toString());
                    } else {
                        defaultLabel.setText(value.toString());
                    }
                    return defaultLabel;
                }
            }
        }
    }

    /**
     * Shows the panel of the clicked radio, hides the other, then validates and repaints
     * monitoresPanel so its BoxLayout recomputes sizes.
     */
    private class MonitorRadioListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String radioDB = radioDatabase.getAccessibleContext().getAccessibleName();
            String radioDir = radioDirectory.getAccessibleContext().getAccessibleName();

            if (e.getActionCommand().equals(radioDB)) {
                databaseConfigPanel.setVisible(true);
                directoryPanel.setVisible(false);
            } else if (e.getActionCommand().equals(radioDir)) {
                directoryPanel.setVisible(true);
                databaseConfigPanel.setVisible(false);
            }

            monitoresPanel.validate();
            monitoresPanel.repaint();
        }
    }

    /**
     * Runs on its own thread. It shows the animated icon and detaches the button's mouse listeners
     * so clicks don't reach it, polls the Future every 1.5 seconds, then restores the icon and
     * listeners and clears loadingDesigns.
     */
    class CFDDesignsLoaderWaiter implements Runnable {

        Future task;
        JButton button;
        boolean done = false;
        javax.swing.Icon prevImg;
        MouseListener[] listeners;

        /**
         *
         * @param task
         */
        public CFDDesignsLoaderWaiter(Future task, JButton button) {
            this.task = task;
            this.button = button;
            // The icon is captured at construction, before run replaces it, so the original icon
            // comes back afterwards.
            this.prevImg = button.getIcon();
            // Snapshot of the listeners to detach and later re-add in the same order.
            this.listeners = button.getMouseListeners();
        }

        @Override
        public void run() {
            // The loader is already running by the time this swap happens, since the waiter is
            // started after submission.
            button.setIcon(dynamicRefresh);
            removeListeners();
            while (!done) {
                // loadDesigns raises loadingDesigns before this thread starts; it is dropped after
                // the loop. The icon can stay up to one poll interval after the task ends. A null
                // task counts as finished.
                if ((task != null) && (!task.isDone())) {
                    logger.trace("Loading...");
                    try {
                        Thread.sleep(1500);
                    } catch (Exception e) {
                    }
                } else {
                    logger.trace("Finish loading.");
                    done = true;
                }
            }
            // Cleared before the icon is restored, so the next click can start a load as soon as
            // the loop ends.
            loadingDesigns = false;
            button.setIcon(prevImg);
            restoreListeners();
        }

        private void removeListeners() {
            for (MouseListener m : listeners) {
                button.removeMouseListener(m);
            }
        }

        private void restoreListeners() {
            // Re-adds exactly the listeners captured at construction.
            for (MouseListener m : listeners) {
                button.addMouseListener(m);
            }

        }
    }

    //<editor-fold defaultstate="collapsed" desc="Metodos obtenerDisenos">
    class CFDDesignsLoader implements Runnable {

        /**
         * Passed in by loadDesigns. When true, both tabs are refilled regardless of the selected
         * tab.
         */
        boolean refreshAll = false;

        /**
         * Crea una instancia de {@link CFDDesignsLoader} esta clase se usa para cargar el listado de las series, igual
         * desde aqui se cargan los diseños de email, y los designs con su series para la descarga de los mismos.
         *
         * @param refreshAll Determina si se actualiza el listado de las series y recarga todas las tablas de diseños
         */
        public CFDDesignsLoader(boolean refreshAll) {
            this.refreshAll = refreshAll;
        }

        /**
         * Runs on the executor thread. Any exception other than the InvalidDataException handled
         * inside is only logged.
         */
        @Override
        public void run() {
            try {
                recargarSeriesDisenos(this.refreshAll);
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }

        /**
         * Series are fetched again on every run. With refreshAll, PDF and email designs are
         * fetched and both tabs refilled. Otherwise the selected tab decides: Descargas (1)
         * refreshes PDF designs and selectors, and Envíos (2) refreshes PDF and email designs and
         * the table. On any other tab only the series list is replaced.
         */
        private void recargarSeriesDisenos(boolean refreshAll) throws AuthenticationException, ServiceException, RemoteException {
            // Read once at the start, so switching tabs during the remote calls does not change
            // which branch runs.
            int selectedTab = tabbedPaneConfig.getSelectedIndex();

            try {
                // Runs first, so a failure to get series ends the load before any design map
                // changes.
                series = getRemoteSeries();
                if (refreshAll == true) {
                    // Three sections are merged into one map. putAll lets a later section replace
                    // an id that already appears in an earlier one.
                    disenosFactura = getRemoteDisenos(RID_PDF);
                    disenosFactura.putAll(getRemoteDisenos(RID_NOMINA));
                    disenosFactura.putAll(getRemoteDisenos(RID_ASIMILABLES_SUELDO));
                    disenosEmail = getRemoteDisenos(RID_EMAIL);
                    // Swing components are changed only on the event thread, and this thread waits
                    // through invokeAndWait until they are done.
                    runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            clearTable(tblSerieYDisenoTabEnvios);
                            setSeriesAndDesignToTable(tblSerieYDisenoTabEnvios, disenosFactura, series);
                            setPDFDesignsForDownload(designSelectorPanelDownloads, disenosFactura, series);
                            insertIntoComboBox(cbDisenosFacturaTabDescargas, disenosFactura, null);
                            insertIntoComboBox(cbDisenosFacturaTabEnvios, disenosFactura, null);
                            insertIntoComboBox(cbDisenosEmail, disenosEmail, null);
                        }
                    });
                } else if (selectedTab == 1) {
                    disenosFactura = getRemoteDisenos(RID_PDF);
                    disenosFactura.putAll(getRemoteDisenos(RID_NOMINA));
                    disenosFactura.putAll(getRemoteDisenos(RID_ASIMILABLES_SUELDO));
                    runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            setPDFDesignsForDownload(designSelectorPanelDownloads, disenosFactura, series);
                            insertIntoComboBox(cbDisenosFacturaTabDescargas, disenosFactura, null);
                        }
                    });
                } else if (selectedTab == 2) {
                    disenosFactura = getRemoteDisenos(RID_PDF);
                    disenosFactura.putAll(getRemoteDisenos(RID_NOMINA));
                    disenosFactura.putAll(getRemoteDisenos(RID_ASIMILABLES_SUELDO));
                    disenosEmail = getRemoteDisenos(RID_EMAIL);
                    runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            clearTable(tblSerieYDisenoTabEnvios);
                            setSeriesAndDesignToTable(tblSerieYDisenoTabEnvios, disenosFactura, series);
                            insertIntoComboBox(cbDisenosFacturaTabEnvios, disenosFactura, null);
                            insertIntoComboBox(cbDisenosEmail, disenosEmail, null);
                        }
                    });
                }
            } catch (InvalidDataException e) {
                // Authentication, network and service errors from getRemoteSeries end the load
                // with a dialog listing likely causes.
                String error = e.getMessage();
                javax.swing.JOptionPane.showMessageDialog(rootPane,
                        "Ocurrieron problemas que impidieron continuar: \n" + error
                        + "\n"
                        + "- Revise sus datos de autenticación\n"
                        + "- Asegúrese de que esta conectado a internet \n"
                        + "- Verifique si esta detras de un proxy o un firewall"
                );
            }
        }
    }

    /**
     * Case-insensitive reverse lookup of a description: "factura a" matches "Factura A". If
     * several ids share a description, the last one in map iteration order wins. A null value or
     * no match gives null; a null map throws.
     */
    private Long getKeyBySelectedItem(String selectedValue, Map<Long, String> map) {
        Long key = null;
        if (selectedValue != null) {
            for (Map.Entry<Long, String> o : map.entrySet()) {
                String value = o.getValue().toLowerCase();
                selectedValue = selectedValue.toLowerCase();
                if (value.equals(selectedValue)) {
                    key = o.getKey();
                }
            }
        }
        return key;
    }

    /**
     * Must not be called from the event thread, because invokeAndWait then throws an Error, which
     * this catch does not handle. The loader calls it only from its executor thread.
     */
    private void runOnEventThread(Runnable r) {
        try {
            javax.swing.SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * A pending monitor hides a saved one with the same ID.
     */
    private MonitorConfig lookMonitor(String monitorID) {
        return tempMonitores.containsKey(monitorID) ? tempMonitores.get(monitorID) : config.getMonitor(monitorID);
    }

    /**
     * Writes the four fields into the JVM-wide proxy system properties, so they apply to every
     * later connection in the process that reads them. Empty fields are stored as empty strings.
     * The values are not saved in the configuration.
     */
    @Action
    private void setProxySettings() {
        String hostHttp = txtHttpHost.getText();
        String portHttp = txtHttpPort.getText();
        String hostHttps = txtHttpsHost.getText();
        String portHttps = txtHttpsPort.getText();
        Properties p = System.getProperties();
        p.setProperty("http.proxyHost", hostHttp);
        p.setProperty("http.proxyPort", portHttp);

        p.setProperty("https.proxyHost", hostHttps);
        p.setProperty("https.proxyPort", portHttps);

        System.setProperties(p);
    }

    /**
     * Obtiene de manera remota la lista de los diseños según la seccion a la que pertenecen.
     *
     * @param rid_seccion el identificador para la seccion a la que corresponden los diseños.
     *
     * @return Un Map, cuya key será el id del diseño y el value será el String correspondiente a la descripción del
     * diseño.
     *
     * @throws ServiceException Si ocurre un error con el servicio web
     * @throws RemoteException Si ocurre un error durante la conexión remota con el servicio.
     */
    private Map<Long, String> getRemoteDisenos(Long rid_seccion) throws ServiceException, RemoteException {
        // Returns an empty map when either credential field is blank, or when the server reports
        // ERROR, in which case a dialog is also shown.
        Map<Long, String> disenos = new HashMap<Long, String>();
        try {
            WSReporteDisenoControllerRemoteServiceLocator service = new WSReporteDisenoControllerRemoteServiceLocator();
            WSReporteDisenoControllerRemote port = null;
            try {
                // The host comes from the application's getUsingHost. In the TESTING environment
                // the URL is replaced by a fixed test service address.
                URL webServiceURL = new URL("https", ERPClientApp.getApplication().getUsingHost(), "/crm/ws/WSReporteDiseno");
                if (Ambiente.TESTING.toString().equals(environment)) {
                    logger.info("Conectandose al servidor de pruebas para generar");
                    webServiceURL = new URL("https://testing.provider.example/crm/ws/WSReporteDiseno");
                }
                port = service.getWSReporteDiseno(webServiceURL);
            } catch (MalformedURLException e) {
                logger.error("MalFormedUrlException", e);
            }
            // Uses what is typed in the credential fields, not the saved login of the monitor.
            if (!txtUser.getText().isEmpty() && !new String(txtPass.getPassword()).isEmpty()) {
                HashMap response = null;
                try {
                    response = port.buscaReportePorSeccion(txtUser.getText(), new String(txtPass.getPassword()),
                            rid_seccion.longValue());
                } catch (RemoteException e) {
                    logger.error("RemoteException", e);
                    // Rethrown with only the message of the original exception.
                    throw new RemoteException(e.getMessage());
                }
                String error = (String) response.get("ERROR");
                if (error == null) {
                    // The DISENOS entry is cast without checks to an id-to-description map.
                    disenos = (Map) response.get("DISENOS");
                } else {
                    logger.error(error);
                    JOptionPane errorPane = this.errorPane;
                    JOptionPane.showMessageDialog(this, "Error al cargar diseños \n " + error, "[ERROR]", JOptionPane.ERROR_MESSAGE);
                }
            }
            return disenos;
        } catch (ServiceException e) {
            logger.error("ServiceException", e);
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Obtiene de manera remota las series activas del usuario, que luego se usan para elegir los diseños de descarga y
     * de envío por serie.
     *
     * @return Un <code>ArrayList</code> con las series que haya activadas para el usuario.
     *
     * @throws InvalidDataException Si el servicio responde con un error o falla la conexión con el servicio web.
     */
    private ArrayList getRemoteSeries() throws InvalidDataException {
        Object[] oSeries = null;
        ArrayList localSeries = null;
        try {
            WSSerieFacturaControllerRemoteServiceLocator service = new WSSerieFacturaControllerRemoteServiceLocator();
            URL webServiceURL = new URL("https", ERPClientApp.getApplication().getUsingHost(), "/crm/ws/WSSerieFactura");
            if (Ambiente.TESTING.toString().equals(environment)) {
                logger.info("Conectandose al servidor de pruebas para generar");
                webServiceURL = new URL("https://testing.provider.example/crm/ws/WSSerieFactura");
            }
            WSSerieFacturaControllerRemote port = service.getWSSerieFactura(webServiceURL);
            HashMap response = null;
            String pass = new String(txtPass.getPassword());
            String user;
            // Both fields must be filled for the typed credentials to be used.
            if (!(user = txtUser.getText()).isEmpty() && !pass.isEmpty()) {
                response = port.buscaActivas(user, pass);
            } else {
                MonitorConfig monitor = lookMonitor(currentLoadedMonitorID);
                String usr, passwd;
                usr = monitor.getLoginConfig().getUserName();
                passwd = monitor.getLoginConfig().getPass();
                response = port.buscaActivas(usr, passwd);
            }
            String error = (String) response.get("ERROR");
            if (error != null) {
                logger.debug("Error al cargar series | \n" + error);
                throw new InvalidDataException("Error al cargar series | " + error);
            } else {
                // Converted to strings so that setPDFDesignsForDownload can cast each serie to
                // String and sort the list.
                oSeries = (Object[]) response.get("SERIES");
                localSeries = new ArrayList();
                for (Object o : oSeries) {
                    localSeries.add(String.valueOf(o));
                }
            }
            return localSeries;
        } catch (MalformedURLException ex) {
            logger.debug("Error al obtener Series | MalformedURLException " + ex.getMessage());
            throw new InvalidDataException(ex.getCause().getMessage());
        } catch (ServiceException ex) {
            logger.debug("Error al obtener Series | ServiceException " + ex.getMessage());
            throw new InvalidDataException(ex.getCause().getMessage());
        } catch (RemoteException ex) {
            if (ex instanceof AxisFault) {
                logger.debug("Error al obtener Series | RemoteException", ex);
                ((AxisFault) ex).getFaultString().contains("UnknownHostException");
                throw new InvalidDataException("Error al obtener Series | " + ((AxisFault) ex).getFaultString());
            }
            throw new InvalidDataException(ex.getMessage());
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Setters de Tablas/Combos ">
    private void setSeriesAndDesignToTable(JTable table, Map designs, ArrayList series) {
        if (series != null) {
            //llenar columna de series
            for (int i = 0; i < series.size(); i++) {
                Object[] row = {series.get(i)};  // llenar la tabla con las series obtenidas y setear el jcomboBox editable
                ((DefaultTableModel) table.getModel()).addRow(row);
            }
            // llenar columna de diseños
            Object[] itemsDesign;
            itemsDesign = new Object[designs.entrySet().size()];
            itemsDesign = designs.values().toArray(itemsDesign);// setear un nuevo objeto con el diseño en cada fila del combo.

            TableColumn designsCol = table.getColumnModel().getColumn(1);
            JComboBox cbDesings = new JComboBox(itemsDesign);
            designsCol.setCellEditor(new DefaultCellEditor(cbDesings));
            designsCol.setCellRenderer(new MyComboBoxRenderer(itemsDesign));
        }
    }

    /**
     * Fills rows from saved per-series designs. A value can be one id or an ArrayList of ids, and
     * for a list only the first id is shown; for example, "A" mapped to [7, 9] gives the row "A"
     * with the description of 7. An id not found in designs leaves the cell null.
     */
    private void setSeriesAndDesignToTable(JTable table, Map designs, Map series) {
        if (table != null && designs != null && series != null) {
            //llenar columna de series
            Set set = series.keySet();
            for (Object s1 : set) {
                Object idDesignToSerie = series.get(s1);
                if (idDesignToSerie instanceof ArrayList) {
                    Object idDesign = ((ArrayList) idDesignToSerie).get(0);
                    Object[] row = {s1.toString(), designs.get(idDesign)};
                    ((DefaultTableModel) table.getModel()).addRow(row);
                } else {
                    Object[] row = {s1.toString(), designs.get(idDesignToSerie)};
                    ((DefaultTableModel) table.getModel()).addRow(row);
                }
            }
            // llenar columna de diseños
            Object[] itemsDesign;
            itemsDesign = new Object[designs.entrySet().size()];
            itemsDesign = designs.values().toArray(itemsDesign);// setear un nuevo objeto con el diseño en cada fila del combo.

            TableColumn designsCol = table.getColumnModel().getColumn(1);
            JComboBox cbDesings = new JComboBox(itemsDesign);
            designsCol.setCellEditor(new DefaultCellEditor(cbDesings));
            designsCol.setCellRenderer(new MyComboBoxRenderer(itemsDesign));
        }
    }

    /**
     * Removes the selector rows and spacers, then refreshes the scroll pane so the empty panel is
     * painted.
     */
    public void cleanSelectorPanel() {
        int elementCount = designSelectorPanelDownloads.getComponentCount();
        if (elementCount > 0) {
            designSelectorPanelDownloads.removeAll();
        }
        selectorScroller.validate();
        selectorScroller.repaint();
    }

    /**
     * Rebuilds the selector panel as a vertical list: one PDFDesignSelector per serie in sorted
     * order, each preceded by a 5-pixel spacer, with glue at the end. A list of series gives
     * selectors with nothing chosen. A map of serie to design ids preselects the descriptions of
     * those ids.
     */
    private void setPDFDesignsForDownload(JPanel panel, Map designs, Object series) {

        // The layout is reset on every call. The BoxLayout targets designSelectorPanelDownloads,
        // which is the only panel passed in.
        panel.setLayout(new BoxLayout(designSelectorPanelDownloads, BoxLayout.PAGE_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        cleanSelectorPanel();
        if (series instanceof java.util.ArrayList) {
            ArrayList auxSeries = (ArrayList) series;
            // Sorts the caller's list itself, for example the series field, so its order changes
            // after this call.
            Collections.sort(auxSeries);
            for (int i = 0; i < auxSeries.size(); i++) {
                PDFDesignSelector selector = new PDFDesignSelector((String) auxSeries.get(i), designs.values().toArray());
                panel.add(Box.createRigidArea(new Dimension(0, 5)));
                panel.add(selector);
            }
        } else if (series instanceof Map) {
            Map<String, java.util.List<Long>> PDFSeriesAndDesigns = (Map<String, List<Long>>) series;
            // Saved series are sorted by name through a TreeSet, matching the order used for a
            // fresh list.
            SortedSet<String> keys = new TreeSet<String>(PDFSeriesAndDesigns.keySet());
            Iterator keyIterator = keys.iterator();
            while (keyIterator.hasNext()) {
                Object serie = keyIterator.next();
                PDFDesignSelector selector = new PDFDesignSelector(serie.toString(), designs.values().toArray());
                List auxDesigns;
                auxDesigns = PDFSeriesAndDesigns.get(serie.toString());
                List<Object> selectedItems = new ArrayList<Object>();
                for (Object l : auxDesigns) {
                    // Each saved id becomes its description. An id missing from designs adds null
                    // to the preselection.
                    selectedItems.add(designs.get(l));
                }
                if (selectedItems.size() > 0) {
                    selector.setSelectedItems(selectedItems);
                }
                panel.add(Box.createRigidArea(new Dimension(0, 5)));
                panel.add(selector);
            }
        }
        panel.add(Box.createGlue());
        // Inside a scroll pane the parent is revalidated so the scroll range follows the new rows.
        if (panel.getParent() instanceof JScrollPane) {
            ((JScrollPane) panel.getParent()).revalidate();
            ((JScrollPane) panel.getParent()).repaint();
        } else {
            panel.revalidate();
            panel.repaint();
        }
    }

    class JSliderPropertyChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            e.getPropertyName();
        }
    }

    /**
     * Class that represents a combobox for the table to allow set different values in each cell of the combo part of
     * the table
     */
    class MyComboBoxRenderer extends JComboBox implements TableCellRenderer {

        /**
         * One combo instance paints every cell of the column. Each call sets the colours from the
         * table's selection state and selects the cell's value.
         */
        public MyComboBoxRenderer(Object[] items) {
            super(items);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            JComboBox comboBox = null;
            if (value instanceof JComboBox) {
            }

            if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            // Select the current value
            try {
                // Any exception from selecting the value is ignored, and the combo keeps showing
                // its previous item.
                setSelectedItem(value);

            } catch (Exception e) {
            }
            if (comboBox != null && comboBox.getItemCount() > 0) {
            }
            return this;
        }
    }

    class comboBoxEditor extends AbstractCellEditor implements TableCellEditor {

        JComponent component;

        @Override
        public JComponent getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int rowIndex, int vColIndex) {

            ((JComboBox) component).setSelectedItem(value);

            return component;
        }

        /**
         * A single combo built from fixed choices. The edited value is whatever it has selected
         * when editing stops.
         */
        public comboBoxEditor(Object[] choices) {
            component = new JComboBox(choices);
        }

        @Override
        public Object getCellEditorValue() {
            return ((JComboBox) component).getSelectedItem();
        }
    }
    //</editor-fold>

    @Action
    public void btnAplicarAction() {

        // The proxy takes effect for the running process. It is not part of what Guardar saves.
        setProxySettings();
    }

    @Action
    public void btnSelecProcessedDirAction() {
        // A new chooser is created on each click. It starts at the parent of the "Mover a" path,
        // or of the watched directory when that field is blank.
        javax.swing.JFileChooser dir = new javax.swing.JFileChooser();
        dir.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        File currDir = getCurrentFile(txtDirProcessed);
        if (currDir == null) {
            currDir = getCurrentFile(txtDirWatcher);
        }
        dir.setCurrentDirectory(currDir);
        dir.setDialogTitle("Seleccionar directorio para guardar archivos procesados");
        int result = dir.showDialog(this, "Seleccionar");
        if ((dir.getSelectedFile() != null) && result == JOptionPane.OK_OPTION) {
            txtDirProcessed.setText(dir.getSelectedFile().getAbsolutePath());
        }
    }

    @Action
    public void btnSelecPrinterAction() {
        // Shows the platform print dialog with the previous attributes, or a new set. Only on
        // confirmation are the attributes kept and the chosen printer's name shown in the label,
        // which validateInputs and getDataPrintConfig read.
        java.awt.print.PrinterJob printerJob = java.awt.print.PrinterJob.getPrinterJob();
        PrintRequestAttributeSet localPrintAttrs = (printAttrs == null) ? new HashPrintRequestAttributeSet() : printAttrs;
        if (printerJob.printDialog(localPrintAttrs)) {
            printAttrs = localPrintAttrs;
            PrintServiceAttributeSet options = printerJob.getPrintService().getAttributes();
            Attribute printerNameAttr = options.get(PrinterName.class);
            String printerName;
            // The name is taken from the PrinterName attribute of the print service chosen in the
            // dialog.
            printerName = printerNameAttr.toString();
            if (printerName != null) {
                lblImpresoraUsada.setText(printerName);
                lblImpresoraUsada.setVisible(true);
                logger.info("PrinterName = " + lblImpresoraUsada.getText());
            }
        }
    }

}
