/*
 * Swing form for one database monitor's connection and query settings, laid out as seven
 * label/field rows in a two-column grid. loadConfig fills the fields from a DatabaseWatcherConfig,
 * or clears them through loadDefaults when given null. The getters read the fields back, passing
 * every value except the password through Utils.cleanString. Callers are expected to run
 * validateInputs before using the values, and to treat a non-null result as the message to show
 * the user.
 */
package s.f.erp.remote.client.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import s.f.erp.remote.client.config.DatabaseWatcherConfig;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.util.Utils;

/**
 * Datos de conexión y consulta de un monitor de base de datos (pestaña General del diálogo de
 * configuración).
 */
public class DatabaseConfigPanel extends JPanel {

    /**
     * The column counts give each field a preferred width only; addRow lets the field column
     * stretch with the panel.
     */
    private final JTextField txtDriver = new JTextField(30);
    private final JTextField txtUrl = new JTextField(30);
    private final JTextField txtUser = new JTextField(30);
    private final JPasswordField txtPass = new JPasswordField(30);
    private final JTextArea txtQuery = new JTextArea(5, 30);
    private final JTextField txtColumnas = new JTextField(30);
    private final JTextField txtUnicidad = new JTextField(30);

    /**
     * Rows are added top to bottom in the order the fields are declared, so the grid row index
     * alone fixes their position.
     */
    public DatabaseConfigPanel() {
        setName("databaseConfigPanel");
        setOpaque(false);
        setLayout(new GridBagLayout());

        txtDriver.setToolTipText("Clase del driver JDBC, por ejemplo org.postgresql.Driver");
        txtUrl.setToolTipText("URL JDBC de la base de datos, por ejemplo jdbc:postgresql://localhost:5432/erp");
        txtUser.setToolTipText("Usuario de la base de datos");
        txtPass.setToolTipText("Password de la base de datos");
        txtQuery.setToolTipText("Consulta que devuelve los comprobantes a enviar, ordenada por las columnas de unicidad");
        txtQuery.setLineWrap(true);
        txtColumnas.setToolTipText("Columnas que devuelve la consulta");
        txtUnicidad.setToolTipText("Columnas que identifican un comprobante, separadas por coma, por ejemplo FOLIO,SERIE");

        int row = 0;
        addRow(row++, "Driver", txtDriver);
        addRow(row++, "URL", txtUrl);
        addRow(row++, "Usuario", txtUser);
        addRow(row++, "Password", txtPass);
        // The query area is wrapped in a scroll pane so text beyond its five visible rows can
        // still be reached.
        addRow(row++, "Query", new JScrollPane(txtQuery));
        addRow(row++, "Columnas", txtColumnas);
        addRow(row, "Unicidad", txtUnicidad);
    }

    /**
     * The label sits in column 0, anchored to the top-left so it stays level with the first line
     * of the taller query area. The field sits in column 1 with weightx 1 and horizontal fill, so
     * all extra width goes to the fields.
     */
    private void addRow(int row, String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(4, 10, 4, 10);
        add(new JLabel(label), c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = row;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(4, 0, 4, 10);
        add(field, c);
    }

    public String getDriver() {
        return Utils.cleanString(txtDriver.getText());
    }

    public String getUrl() {
        return Utils.cleanString(txtUrl.getText());
    }

    public String getDBUser() {
        return Utils.cleanString(txtUser.getText());
    }

    /**
     * El password tal como se escribió.
     */
    public String getDBPass() {
        // Unlike the other getters, the password is not passed through Utils.cleanString, so any
        // leading or trailing characters the user typed are kept.
        return new String(txtPass.getPassword());
    }

    public String getQuery() {
        return Utils.cleanString(txtQuery.getText());
    }

    public String getColumnas() {
        return Utils.cleanString(txtColumnas.getText());
    }

    /**
     * @return las columnas de unicidad separadas por coma, punto y coma o barra; null si no hay
     */
    public String[] getUnicidad() {
        String unicidad = Utils.cleanString(txtUnicidad.getText());
        // The text is split with DatabaseWatcherConfig.unicidad_regex, which keeps parsing in line
        // with the stored configuration; for example, "FOLIO,SERIE" gives two column names.
        return unicidad.isEmpty() ? null : unicidad.split(DatabaseWatcherConfig.unicidad_regex);
    }

    /**
     * @return null si los datos están completos; si no, el mensaje para el usuario
     */
    public String validateInputs() {
        // Checks run in this order and the first empty value decides the message; user, password,
        // columns and uniqueness columns may be left empty.
        if (getDriver().isEmpty()) {
            return "No se ha especificado el driver de la base de datos";
        }
        if (getUrl().isEmpty()) {
            return "No se ha especificado la URL de la base de datos";
        }
        if (getQuery().isEmpty()) {
            return "No se ha especificado el query a monitorear";
        }
        return null;
    }

    /**
     * Muestra la configuración de un monitor; null deja los campos vacíos.
     */
    public void loadConfig(DatabaseWatcherConfig config) {
        if (config == null) {
            loadDefaults();
            return;
        }
        txtDriver.setText(config.getDriver());
        txtUrl.setText(config.getUrl());
        txtUser.setText(config.getUser());
        txtPass.setText(config.getPass());
        txtQuery.setText(config.getQuery());
        txtColumnas.setText(config.getColumnas());
        // The stored uniqueness columns are an array, so they are joined back into a single string
        // for the text field.
        txtUnicidad.setText(ERPClientUtils.toCleanString(config.getUnicidad()));
    }

    /**
     * Deja los campos vacíos para un monitor nuevo.
     */
    public void loadDefaults() {
        txtDriver.setText("");
        txtUrl.setText("");
        txtUser.setText("");
        txtPass.setText("");
        txtQuery.setText("");
        txtColumnas.setText("");
        txtUnicidad.setText("");
    }
}
