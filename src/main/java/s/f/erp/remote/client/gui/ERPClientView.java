/*
 * Main window of the client, built once in the constructor. It holds a read-only table of
 * processed files, newest first, above a scrolling activity log, with a status bar underneath.
 * Public update methods may be called from any thread; they hand their Swing work to the event
 * dispatch thread through runInEDT or invokeLater. The table and the log are both capped at
 * MAX_LINES. The configuration dialog opens modally. The log dialog is non-modal, and a single
 * live instance is kept in logDialog so that log lines can be forwarded to it.
 */
package s.f.erp.remote.client.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;
import org.jdesktop.application.FrameView;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.ConfigHandler;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.utils.ERPClientUtils;

/**
 * Ventana principal: la tabla de archivos procesados, el log principal y los accesos a la
 * configuración, al log de la aplicación y a la salida.
 */
public class ERPClientView extends FrameView {

    /** Líneas que conserva el log principal y renglones que conserva la tabla */
    private static final int MAX_LINES = 1000;

    private final JTextArea mainLog = new JTextArea();
    /**
     * Every cell is reported as non-editable, so the table can be sorted and selected but never
     * edited.
     */
    private final DefaultTableModel mainTableModel = new DefaultTableModel(
            new Object[] { "Monitor", "Archivo", "Estatus", "Detalles", "Fecha" }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JLabel lblStatus = new JLabel(" ");
    /** El diálogo de log abierto, al que se mandan las líneas del log en vivo */
    private volatile ERPClientLogDialog logDialog = null;
    /**
     * Used only to record a failed trim of the main log at debug level.
     */
    private final Logger log = Logger.getLogger(ERPClientView.class);

    public ERPClientView(ERPClientApp app) {
        super(app);
        initComponents();
    }

    private void initComponents() {
        // The same listener instances serve both the menu items and the toolbar buttons, so each
        // action behaves the same whichever control triggers it.
        ActionListener configAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openConfig(false);
            }
        };
        ActionListener logAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openLogDialog();
            }
        };
        ActionListener exitAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        };

        JMenuBar menuBar = new JMenuBar();
        JMenu menuArchivo = new JMenu("Archivo");
        menuArchivo.setMnemonic(KeyEvent.VK_A);
        menuArchivo.add(menuItem("Configuración...", KeyEvent.VK_C, configAction));
        menuArchivo.add(menuItem("Ver log...", KeyEvent.VK_L, logAction));
        menuArchivo.addSeparator();
        menuArchivo.add(menuItem("Salir", KeyEvent.VK_S, exitAction));
        menuBar.add(menuArchivo);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton btnConfig = new JButton("Configuración");
        btnConfig.setName("btnConfig");
        btnConfig.addActionListener(configAction);
        JButton btnLog = new JButton("Ver log");
        btnLog.setName("btnLog");
        btnLog.addActionListener(logAction);
        buttons.add(btnConfig);
        buttons.add(btnLog);

        JTable mainTable = new JTable(mainTableModel);
        mainTable.setName("mainTable");
        // The row sorter lets the user re-order the view; model row 0 stays the newest entry
        // whatever the displayed order.
        mainTable.setAutoCreateRowSorter(true);
        JScrollPane tableScroll = new JScrollPane(mainTable);
        tableScroll.setBorder(BorderFactory.createTitledBorder("Archivos procesados"));

        mainLog.setName("mainLog");
        mainLog.setEditable(false);
        mainLog.setRows(10);
        JScrollPane logScroll = new JScrollPane(mainLog);
        logScroll.setBorder(BorderFactory.createTitledBorder("Actividad"));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScroll, logScroll);
        // The table gets 60% of any extra height and the log gets the remaining 40%.
        split.setResizeWeight(0.6);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setName("mainPanel");
        mainPanel.add(buttons, BorderLayout.NORTH);
        mainPanel.add(split, BorderLayout.CENTER);
        mainPanel.setPreferredSize(new java.awt.Dimension(800, 550));

        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.setName("statusPanel");
        lblStatus.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        statusPanel.add(lblStatus, BorderLayout.CENTER);

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    private JMenuItem menuItem(String text, int mnemonic, ActionListener action) {
        JMenuItem item = new JMenuItem(text, mnemonic);
        item.addActionListener(action);
        return item;
    }

    /**
     * Abre el diálogo de configuración y espera a que se cierre.
     *
     * @param firstBoot true si aún no hay monitores: el diálogo pide crear el primero
     */
    public void openConfig(boolean firstBoot) {
        // The dialog is created modal, so setVisible blocks until it closes, and a caller of
        // openConfig continues only after the user is done.
        ERPClientConfigDialog dialog = new ERPClientConfigDialog(getFrame(), true, firstBoot);
        dialog.setLocationRelativeTo(getFrame());
        dialog.setVisible(true);
    }

    /**
     * Muestra el mensaje y luego abre el diálogo de configuración.
     */
    public void openConfig(boolean firstBoot, String message) {
        JOptionPane.showMessageDialog(getFrame(), message, "Configuración", JOptionPane.WARNING_MESSAGE);
        openConfig(firstBoot);
    }

    /**
     * Abre el diálogo del log, o lo trae al frente si ya está abierto.
     */
    private void openLogDialog() {
        // Reading the volatile field once into a local keeps the check and the use on the same
        // instance, even if another thread replaces it meanwhile.
        ERPClientLogDialog dialog = logDialog;
        // A dialog that has been disposed is no longer displayable, so a new one is built instead
        // of reusing it.
        if (dialog == null || !dialog.isDisplayable()) {
            dialog = new ERPClientLogDialog(getFrame(), false);
            dialog.setLocationRelativeTo(getFrame());
            logDialog = dialog;
        }
        dialog.setVisible(true);
        dialog.toFront();
    }

    /**
     * Cierra la ventana principal, lo que detiene la base de datos y termina la aplicación.
     */
    private void exit() {
        // Posting WINDOW_CLOSING sends the exit through the same path as the window's close
        // button, so the same shutdown handling runs.
        getFrame().dispatchEvent(new WindowEvent(getFrame(), WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Actualiza la barra de estado con los monitores configurados y el puerto de la base de datos.
     */
    public void setMainWindowGUIMisc() {
        runInEDT(new Runnable() {
            @Override
            public void run() {
                StringBuilder monitores = new StringBuilder();
                ConfigHandler config = ERPClientApp.getApplication().getConfig();
                if (config != null) {
                    // Builds "id (behavior)" entries joined by commas, one per configured monitor;
                    // with no configuration or no monitors, "ninguno" is shown instead.
                    for (Map.Entry<String, MonitorConfig> e : config.getAllConfigs().entrySet()) {
                        if (monitores.length() > 0) {
                            monitores.append(", ");
                        }
                        monitores.append(e.getKey()).append(" (").append(e.getValue().getCurrentBehavior()).append(")");
                    }
                }
                lblStatus.setText(String.format("Monitores: %s    |    Puerto de base de datos: %d",
                        monitores.length() == 0 ? "ninguno" : monitores, CONFIG.DB_PORT));
            }
        });
    }

    /**
     * Pasa una línea del log de la aplicación al diálogo de log, si está abierto.
     */
    public void addToLogWindow(final String msg) {
        // Lines arriving while no live dialog exists are dropped, not buffered. The append is
        // always posted to the event thread, even when the caller is already on it.
        final ERPClientLogDialog dialog = logDialog;
        if (dialog != null && dialog.isDisplayable()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dialog.appendToLogWindow(msg);
                }
            });
        }
    }

    /**
     * Agrega una línea (ya con fecha) al log principal.
     */
    public void addToMainLog(final String msg) {
        runInEDT(new Runnable() {
            @Override
            public void run() {
                mainLog.append(msg + "\n");
                int extra = mainLog.getLineCount() - MAX_LINES;
                if (extra > 0) {
                    try {
                        mainLog.replaceRange("", 0, mainLog.getLineEndOffset(extra - 1));
                    } catch (BadLocationException e) {
                        log.debug("No se pudo recortar el log principal", e);
                    }
                }
                // Moving the caret to the end scrolls the view to the newest line.
                mainLog.setCaretPosition(mainLog.getDocument().getLength());
            }
        });
    }

    /**
     * Agrega al inicio de la tabla el estado de un archivo o paquete.
     */
    public void addToMainTable(final String monitorID, final String archivo, final String estatus, final String detalles,
            final Date timestamp) {
        // The date is formatted on the calling thread before the row is posted, and a missing
        // timestamp becomes an empty cell.
        final String fecha = timestamp == null ? "" : ERPClientUtils.formatDate(timestamp);
        runInEDT(new Runnable() {
            @Override
            public void run() {
                // Inserting at model index 0 keeps the newest entry first, so the last model row
                // is always the oldest one and is the row dropped once the count exceeds
                // MAX_LINES.
                mainTableModel.insertRow(0, new Object[] { monitorID, archivo, estatus, detalles, fecha });
                if (mainTableModel.getRowCount() > MAX_LINES) {
                    mainTableModel.removeRow(mainTableModel.getRowCount() - 1);
                }
            }
        });
    }

    /**
     * On the event thread the task runs at once and synchronously. From any other thread it is
     * queued, so tasks posted from one thread run in the order they were posted.
     */
    private static void runInEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
