/*
 * Periodically runs a configured SQL query, turns its rows into items keyed by an identifier or a
 * SHA-1 hash, and passes items not already recorded to listeners through resourceAdded. Each
 * interval, doInterval calls takeSnapshot, which uses the plugin setting to choose
 * getDataFromColumns (grouped text rows) or getData (one binary or text value per row) and
 * replaces currentCFDIs. Each key is then looked up in the db_watcher table by existsPrevRecord,
 * recorded as PENDING, and sent either alone or batched into packages of maxCFDIsPerThread. The
 * query methods and the lookup all store their connection in the shared conn field and release it
 * before returning. The unicidad column names set the grouping rule through loadUnicidad and
 * Rule.getRule.
 */
package s.f.erp.utils.fs.watcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ClientApp;
import s.f.erp.remote.client.DBHelper;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.DatabaseWatcherConfig;
import s.f.erp.remote.client.utils.ERPClientUtils;

/**
 * Base-class timing is configured in the constructor with the interval and a "MonitorID:" label;
 * this class supplies doInterval and feeds results to resourceAdded.
 */
public class DatabaseWatcher extends AbstractResourceWatcher {

    /**
     * Listado de CFDI con formato Map<Hash,Data> del intervalo actual
     */
    private Map<String, Object> currentCFDIs = new HashMap<String, Object>();
    /**
     * Query disparador del watcher
     */
    private String query;
    /**
     * El ID del watcher de BD.
     */
    private String monitorID = null;
    /**
     * Máximo número de filas por ejecución del query.
     */
    private int maxRowsPerQuery = -1;
    /**
     * Client controller that receives the watcher's messages for the main log and main table; it
     * is taken from the running ERPClientApp at construction.
     */
    private ClientApp application = null;
    /**
     * Holds whether the previous interval fell inside the midnight window, so insertLogBlank
     * writes its control message once per window.
     */
    private boolean logRolledOut = false;
    /**
     * Columna Llave1 los query
     */
    private String uniqColumn1 = null;
    /**
     * Columna Llave2 los query
     */
    private String uniqColumn2 = null;
    /**
     * Columnas que determinan la unicidad de un comprobante
     */
    private String unicidad[] = null;
    /**
     * Evaluador de reglas de detección de un solo comprobante
     */
    private Rule matchRule = Rule.NO_MATCH;
    /**
     * Número máximo de CFDI por paquete
     */
    private int maxCFDIsPerThread = 5;
    /**
     * Shared by getData, getDataFromColumns and existsPrevRecord; each overwrites it with a fresh
     * connection and releases it in its own finally block.
     */
    private Connection conn = null;
    /**
     * Datos de conexión de este watcher
     */
    private String dbUser, dbPass, dbUrl, driver;
    /**
     * Defaults to columnas, so getDataFromColumns and batched sending are used unless setPlugin
     * chooses another mode.
     */
    private DatabaseWatcherConfig.Plugin plugin = DatabaseWatcherConfig.Plugin.columnas;
    private Logger log = Logger.getLogger(this.getClass());

    /**
     * The constructor derives the grouping rule from unicidad at once;
     * ERPClientApp.getApplication() must already return an application, because its controller is
     * read here.
     */
    public DatabaseWatcher(String query, int intervalSeconds,
            String monitorID, String DBUser, String DBPass,
            String DBUrl, String driver, int maxRowsPerQuery,
            String[] unicidad, int maxCFDIsPerThread) throws IllegalArgumentException {
        super(intervalSeconds, "MonitorID:" + monitorID);
        this.monitorID = monitorID;
        this.query = query;
        this.maxRowsPerQuery = maxRowsPerQuery;
        this.application = ERPClientApp.getApplication().clientController;
        this.unicidad = unicidad;
        this.maxCFDIsPerThread = maxCFDIsPerThread;
        // Must run after unicidad is assigned, because it reads that field to set matchRule and
        // the key column names.
        this.loadUnicidad();

        // Each watcher keeps its own connection settings, so watchers on different databases
        // each query their own.
        this.dbUser = DBUser;
        this.dbPass = DBPass;
        this.dbUrl = DBUrl;
        this.driver = driver;
    }

    /**
     * A null array leaves matchRule and the key columns as they were (NO_MATCH at first). One name
     * selects ONE_MATCH and two names select TWO_MATCH, e.g. {"folio","serie"} gives uniqColumn1
     * folio and uniqColumn2 serie. Any other length gives NO_MATCH and leaves the column fields
     * unchanged.
     */
    private void loadUnicidad() {
        if (this.unicidad == null) {
            return;
        }
        this.matchRule = Rule.getRule(unicidad.length);
        switch (matchRule) {
            case ONE_MATCH:
                this.uniqColumn1 = unicidad[0];
                this.uniqColumn2 = null;
                break;
            case TWO_MATCH:
                this.uniqColumn1 = unicidad[0];
                this.uniqColumn2 = unicidad[1];
                break;
        }
    }

    /**
     * Re-derives the rule immediately, so the next getDataFromColumns run groups rows by the new
     * columns.
     */
    public void setUnicidad(String[] unicidad) {
        this.unicidad = unicidad;
        this.loadUnicidad();
    }

    /**
     * Logs the old and new query; the new query is used from the next snapshot on.
     */
    public void setQuery(String query) {
        String msg = "%s Actualizando query, anterior: \"%s\" nuevo:\"%s\"";
        log.info(String.format(msg, monitorID, this.query, query));
        this.query = query;
    }

    public String getQuery() {
        return this.query;
    }

    /**
     * Switches both the reader used by getCFDIDataFromQuery and the sending branch in doInterval.
     */
    public void setPlugin(DatabaseWatcherConfig.Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns an empty map, so every start begins with no current items; duplicates are
     * filtered by the db_watcher lookup instead.
     */
    private Map getPreviousRecords() {
        return new HashMap();
    }

    @Override
    public void start() {
        // Reset before the base start, so the first interval does not see data from an earlier
        // run.
        currentCFDIs = this.getPreviousRecords();
        super.start();
        log.info("Monitoreo iniciado con query: \"" + query + "\" iniciado");
        this.monitoringStarted(query);
    }

    @Override
    public void stop() {
        super.stop();
        this.monitoringStopped(query);
    }

    @SuppressWarnings("unchecked")
    private void takeSnapshot() throws SQLException {

        // The previous snapshot is discarded before the query runs; on success the new map
        // replaces it whole, with no merge.
        currentCFDIs = null;
        log.debug("Running query:  \"" + query + "\"");
        currentCFDIs = getCFDIDataFromQuery(query);
    }

    private Map getCFDIDataFromQuery(String query) throws SQLException {
        // With columnas the values are String row groups keyed by their SHA-1 hash; otherwise they
        // are byte arrays keyed by the first three columns.
        return plugin == DatabaseWatcherConfig.Plugin.columnas ? getDataFromColumns(query) : getData(query);
    }

    /**
     * @return El mapa de "identificador" --> "el dato"
     */
    private Map getData(String query) throws SQLException {
        // Expects at least four columns: column 1 and column 2 as strings, column 3 as an int, and
        // column 4 as the payload. The key joins the first three with underscores, e.g. "A", "B",
        // 7 gives "A_B_7". A later row with the same key replaces the earlier one.
        Map data = new HashMap();
        try {
            this.conn = ODBCHelper.doConnection(driver, dbUrl, dbUser, dbPass);
            if (this.conn == null) {
                throw new SQLException("No se pudo establecer conexión con la base de datos.");
            }
            // The rows are read inside a transaction that the commit after the loop ends.
            conn.setAutoCommit(false);
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery(query);

            // The type of column 4 is read once, so every row is decoded by the same branch of the
            // switch below.
            int sqlType = rs.getMetaData().getColumnType(4);
            log.debug("SQLType = " + sqlType);

            String unicID = null;
            int key3 = -1;
            while (rs.next()) {
                byte[] byteData = null;
                /**
                 * dependiendo del tipo de dato en la BD convertimos a array de
                 * bytes
                 */
                String key1, key2;
                switch (sqlType) {
                    case Types.BINARY:
                    case Types.VARBINARY:
                    case Types.LONGVARBINARY:
                        log.debug("Leyendo información como BINARY");
                        key1 = rs.getString(1);
                        key2 = rs.getString(2);
                        key3 = rs.getInt(3);
                        unicID = String.format("%s_%s_%s", key1, key2, key3);
                        byteData = this.readStream(rs.getBinaryStream(4));
                        break;
                    case Types.BLOB:
                        log.debug("Leyendo información como BLOB");
                        key1 = rs.getString(1);
                        key2 = rs.getString(2);
                        key3 = rs.getInt(3);
                        unicID = String.format("%s_%s_%s", key1, key2, key3);
                        byteData = this.readBlob(rs.getBlob(4));
                        break;
                    case (Types.SQLXML):
                        log.debug("Leyendo información como SQLXML");
                        key1 = rs.getString(1);
                        key2 = rs.getString(2);
                        key3 = rs.getInt(3);
                        unicID = String.format("%s_%s_%s", key1, key2, key3);
                        byteData = this.readSQLXML(rs.getSQLXML(4));
                        break;
                    // Any other column type is read as text and stored as UTF-8 bytes. A null
                    // value makes getBytes throw; the catch then logs the column metadata and
                    // leaves byteData null, so the row is skipped.
                    default:
                        try {
                            log.debug("Leyendo información como String");
                            key1 = rs.getString(1);
                            key2 = rs.getString(2);
                            key3 = rs.getInt(3);
                            unicID = String.format("%s_%s_%s", key1, key2, key3);
                            byteData = rs.getString(4).getBytes("UTF-8");
                        } catch (Exception e) {
                            ResultSetMetaData metaData = rs.getMetaData();
                            log.debug("=======");
                            log.debug("Error al leer información de la base de datos.", e);
                            log.debug("ColumnCount = " + metaData.getColumnCount());

                            log.debug("C1 = " + metaData.getColumnName(1));
                            log.debug("C2 = " + metaData.getColumnName(2));
                            log.debug("C3 = " + metaData.getColumnName(3));
                            log.debug("C4 = " + metaData.getColumnName(4));

                            log.debug("Type1 = " + metaData.getColumnTypeName(1));
                            log.debug("Type2 = " + metaData.getColumnTypeName(2));
                            log.debug("Type3 = " + metaData.getColumnTypeName(3));
                            log.debug("Type4 = " + metaData.getColumnTypeName(4));

                            log.debug("Class1 = " + metaData.getColumnClassName(1));
                            log.debug("Class2 = " + metaData.getColumnClassName(2));
                            log.debug("Class3 = " + metaData.getColumnClassName(3));
                            log.debug("Class4 = " + metaData.getColumnClassName(4));
                            log.debug("=======");
                        }
                        break;
                }
                // Only non-null payloads enter the map, so sendNotGroupedData always receives an
                // array; null blobs, streams or failed text reads end in the warning below.
                if (byteData != null) {
                    data.put(unicID, byteData);
                } else {
                    ResultSetMetaData rsMetaData = rs.getMetaData();
                    String cName = rsMetaData.getColumnName(4);
                    log.warn("Se encontró un dato vacío al leer la columna "
                            + cName
                            + " y no será procesado, " + "este mensaje seguirá apareciendo mientras el query "
                            + "siga devolviendo campos vacíos.");
                }
            }
            conn.commit();
        } catch (Exception e) {
            log.debug("getData(String query)", e);
            // Every failure, including the missing connection above, leaves as an SQLException
            // that carries the query text and the original cause.
            throw new SQLException("Error al ejecutar o leer la información de la base de datos, "
                    + " query: "
                    + query, e);
        } finally {
            // Runs on success and on failure, so the connection is always released.
            DBHelper.releaseDBConnection(conn);
        }
        return data;
    }

    private byte[] readBlob(Blob blob) throws SQLException, IOException {
        // A null Blob gives null and not an empty array, so getData skips the row.
        return blob == null ? null : this.readStream(blob.getBinaryStream());
    }

    private byte[] readSQLXML(SQLXML xml) throws SQLException, IOException {
        // Null is handled the same way as for blobs.
        return xml == null ? null : this.readStream(xml.getBinaryStream());
    }

    private byte[] readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        } else {
            // Reads the whole stream into memory; a very large column value is held completely
            // before it is stored.
            return IOUtils.toByteArray(stream);
        }
    }

    /**
     * Lee una serie de columnas como CFDIs...
     *
     * @throws SQLException
     */
    private Map getDataFromColumns(String query) throws SQLException {
        // Each row becomes its column values followed by "|" and a final "\n", e.g. "F1", null,
        // "10" gives "F1||10|\n". Consecutive rows with equal key values form one group, whose
        // text becomes a map value keyed by its SHA-1 hash.
        Map response = new HashMap();
        // Starts at 1 and is compared before it is incremented, so the limit trips on the row
        // numbered maxRowsPerQuery; a value of 1 or less stops after the first row.
        int processedRows = 1;
        int cfdisFound = 1;
        try {
            this.conn = ODBCHelper.doConnection(driver, dbUrl, dbUser, dbPass);
            if (this.conn == null) {
                throw new SQLException("No se pudo establecer conexión con la base de datos, "
                        + "omitiendo procesamiento de datos.");
            }
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery(query);
            StringBuilder cfdiBuilder = new StringBuilder();

            ResultSetMetaData metaData = rs.getMetaData();
            int cols = metaData.getColumnCount();
            boolean limitReached = false;
            String uniqCol1_Value = null, uniqCol2_Value = null;
            int uniqCol1_idx = -1, uniqCol2_idx = -1;
            int numConceptosPorCFDI = 0;

            // Reused for every row; the key columns' entries are overwritten with each new row's
            // values before the comparison.
            Map<String, String> uniqCols = new HashMap<String, String>();

            /**
             * Buscamos las columnas que determinan la unicidad
             */
            for (int i = 1; i <= cols; i++) {
                // Names are matched exactly and case-sensitively, and the first matching column
                // wins. If no column matches, the value is missing, stripToEmpty turns it into "",
                // and all rows compare equal and fall into one group.
                if (uniqCol1_idx == -1 && metaData.getColumnName(i).equals(uniqColumn1)) {
                    uniqCol1_idx = i;
                }
                if (uniqCol2_idx == -1 && metaData.getColumnName(i).equals(uniqColumn2)) {
                    uniqCol2_idx = i;
                }
            }

            while (rs.next() && !limitReached) {
                StringBuilder rowBuilder = new StringBuilder();
                for (int i = 1; i <= cols; i++) {
                    String val = rs.getString(i);
                    // Null and empty values produce the same text and therefore the same hash.
                    val = (val == null ? "" : val);
                    // quitamos cualquier salto de linea no deseado
                    val = val.replaceAll("[\\n\\r]", "");

                    rowBuilder.append(val).append("|");

                    if (i == uniqCol1_idx) {
                        uniqCols.put(uniqColumn1, val);
                    }
                    if (i == uniqCol2_idx) {
                        uniqCols.put(uniqColumn2, val);
                    }

                }
                // The trailing newline lets doInterval count a group's rows by splitting on "\n".
                rowBuilder.append("\n");
                String row = rowBuilder.toString();
                String uniqCol1_Value_temp;
                /**
                 * Obtenemos las columnas que determinan la unicidad
                 */

                switch (matchRule) {
                    // The first row sets the current key, so it joins the empty builder. When the
                    // key changes, the finished group is hashed and stored, and the builder
                    // restarts with this row. Rows A, A, B give one group of two rows, stored when
                    // B arrives; B's group is stored after the loop.
                    case ONE_MATCH:
                        if (uniqColumn1 != null && uniqCol1_Value == null) {
                            uniqCol1_Value = StringUtils.stripToEmpty(uniqCols.get(uniqColumn1));
                        }
                        uniqCol1_Value_temp = StringUtils.stripToEmpty(uniqCols.get(uniqColumn1));
                        // hay un nuevo comprobante, hasheamos lo anterior y lo agregamos a la respusta.
                        if (uniqCol1_Value_temp.equalsIgnoreCase(uniqCol1_Value)) {
                            cfdiBuilder.append(row);
                            numConceptosPorCFDI++;
                        } else {
                            log.debug("Terminada agrupación de comprobante: " + uniqCol1_Value);

                            numConceptosPorCFDI = 1;
                            uniqCol1_Value = uniqCol1_Value_temp;
                            // guardamos el cfdi hasheado, y reiniciamos
                            String cfdiLines = cfdiBuilder.toString();
                            // Groups with identical text get the same hash, so they collapse into
                            // one map entry.
                            String hashCode = ERPClientUtils.getSha1Sum(cfdiLines);
                            response.put(hashCode, cfdiLines);

                            // Se creo un nuevo comprobante asi que agregamos este renglon al pool...
                            cfdiBuilder = new StringBuilder(row);
                        }
                        break;
                    // The starting values are set only when both key columns are configured and
                    // neither value is set yet; a row stays in the current group only when both
                    // trimmed values match.
                    case TWO_MATCH:
                        String uniqCol2_Value_temp;
                        if (uniqColumn1 != null
                                && uniqCol1_Value == null
                                && uniqColumn2 != null
                                && uniqCol2_Value == null) {
                            uniqCol1_Value = StringUtils.stripToEmpty(uniqCols.get(uniqColumn1));
                            uniqCol2_Value = StringUtils.stripToEmpty(uniqCols.get(uniqColumn2));
                        }
                        uniqCol1_Value_temp = StringUtils.stripToEmpty(uniqCols.get(uniqColumn1));
                        uniqCol2_Value_temp = StringUtils.stripToEmpty(uniqCols.get(uniqColumn2));
                        // hay un nuevo comprobante, hasheamos lo anterior y lo agregamos a la respusta.
                        if (uniqCol1_Value_temp.equalsIgnoreCase(uniqCol1_Value)
                                && uniqCol2_Value_temp.equalsIgnoreCase(uniqCol2_Value)) {
                            cfdiBuilder.append(row);
                            numConceptosPorCFDI++;
                        } else {
                            log.debug("Terminada agrupación de comprobante: " + uniqCol1_Value + "-" + uniqCol2_Value + " con " + numConceptosPorCFDI + " conceptos");

                            numConceptosPorCFDI = 1;

                            uniqCol1_Value = uniqCol1_Value_temp;
                            uniqCol2_Value = uniqCol2_Value_temp;
                            // guardamos el cfdi hasheado, y reiniciamos
                            String cfdiLines = cfdiBuilder.toString();
                            String hashCode = ERPClientUtils.getSha1Sum(cfdiLines);
                            response.put(hashCode, cfdiLines);

                            // Se creo un nuevo comprobante asi que agregamos este renglon al pool...
                            cfdiBuilder = new StringBuilder(row);
                        }
                        break;
                    // With no key columns, every row goes into one builder and becomes a single
                    // entry after the loop.
                    case NO_MATCH:
                        cfdiBuilder.append(row);
                        break;
                }

                // control de que consulta no regrese mas registros de los necesarios...
                if ((processedRows++) >= this.maxRowsPerQuery) {
                    // With maxRowsPerQuery 100, rows 1 to 99 pass and the check on row 100 sets
                    // the flag, so the loop ends after that row and the limit is reported in the
                    // main log.
                    limitReached = true;
                    String msg = "Se alcanzó el máximo número de filas para procesar (" + this.maxRowsPerQuery + ").";
                    application.addToMainLog(msg);
                }
            }
            // terminado el ciclo se agrega el ultimo comprobante...
            log.debug("Terminada agrupación de comprobante: "
                    + uniqCol1_Value
                    + (uniqCol2_Value == null ? "" : "-" + uniqCol2_Value)
                    + " con " + numConceptosPorCFDI + " conceptos");
            // The last group is only closed here, after the loop. With NO_MATCH this is the single
            // entry holding every row. If the query returns no rows, no entry is added.
            String cfdiLines = cfdiBuilder.toString();
            // An empty result leaves the builder empty, so no entry is added and the map is empty.
            if (cfdiLines.length() > 0) {
                String hashCode = ERPClientUtils.getSha1Sum(cfdiLines);
                response.put(hashCode, cfdiLines);
            }

        } catch (SQLException e) {
            String msg = "Error al ejecutar el query " + query + " " + e.getMessage();
            log.error(msg, e);
            // Failures are written to the log and to the main log; the rethrown exception carries
            // the message text but not the original exception as its cause.
            application.addToMainLog(msg, e);
            throw new SQLException("Error al ejecutar el query " + query + " " + e.getMessage());
        } finally {
            ODBCHelper.releaseDBConnection(conn);
        }
        return response;
    }

    /**
     * Runs one polling cycle: snapshot, filter out hashes already recorded in db_watcher, record
     * new ones as PENDING, then send. In columnas mode new groups are batched into packages; in
     * the other mode each item goes out alone.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void doInterval() {
        try {
            // If the snapshot throws, the catch below reports it and nothing is sent this
            // interval; insertLogBlank still runs.
            this.takeSnapshot();
            Iterator<String> currentIt = currentCFDIs.keySet().iterator();
            StringBuilder dataBuilder = new StringBuilder();
            int cfdisCount = 0;
            String sha1 = null;
            Map<String, String> paquete = new HashMap<String, String>();
            int packageNumber = 1;
            // Package names combine a random number from 0 to 99999 with a counter, e.g.
            // "Paquete-4821-1", "Paquete-4821-2", so packages from one interval share a prefix.
            Integer randomID = (int) (Math.random() * 100000);

            while (currentIt.hasNext()) {
                sha1 = currentIt.next();
                // plugin por columnas donde se toma la llave1, llave2, dato...
                /*
                 * El funcionamiento de "columnas" cambia drasticamente debido
                 * a que el query devuelve todos los comprobantes, estos deben
                 * separarse y enviarse en lotes por un numero maximo de
                 * comprobante maxCFDIsPerThread
                 */
                if (this.plugin == DatabaseWatcherConfig.Plugin.columnas) {
                    String cfdiData = (String) currentCFDIs.get(sha1);

                    // el registro no existe...
                    if (!existsPrevRecord(sha1)) {
                        // The hash is written as PENDING before it is sent, so the next interval's
                        // existsPrevRecord skips it. The row count comes from the newline
                        // separators: a group of three rows reports 3.
                        paquete.put(sha1, cfdiData);
                        int conceptos = cfdiData.split("\n").length;
                        log.info("Se encontró nuevo CFDI con " + conceptos + " conceptos.");
                        String timestamp = ERPClientUtils.getTime();
                        CONFIG.insertDBWatcherInfo(monitorID, sha1, timestamp, CONFIG.Status.PENDING);
                        dataBuilder.append(cfdiData);
                        cfdisCount++;
                    }

                    // Si este cfdi va a marcar el final del lote lo mandamos.
                    if (cfdisCount >= this.maxCFDIsPerThread) {
                        //El mapa se manda por referencia y puede ser que se reinicie antes
                        //que sea enviado al thread... por lo que necesitamos duplicarlo para evitar
                        //errores.
                        Map actualPaquete = new HashMap();
                        // A copy is needed because paquete is cleared right after this send, while
                        // the listener may still use the map it received.
                        actualPaquete.putAll(paquete);
                        // With maxCFDIsPerThread 5, every five new groups become one package; the
                        // counter and builder then reset for the next batch.
                        this.send(dataBuilder.toString().getBytes("UTF-8"), "Paquete-" + randomID + "-" + packageNumber++, actualPaquete);
                        dataBuilder = new StringBuilder();
                        paquete.clear();
                        log.info("Enviando " + cfdisCount + " cfdis");
                        cfdisCount = 0;
                    }

                } else {
                    // plugin por bytes donde se toman los datos binarios
                    byte[] buf = (byte[]) currentCFDIs.get(sha1);
                    // Each item in this mode is checked and sent alone, keyed by its identifier
                    // and not batched.
                    this.sendNotGroupedData(buf, sha1);
                }
            }
            // engancha los CFDIs que sobraron en el query.
            if (this.plugin == DatabaseWatcherConfig.Plugin.columnas && cfdisCount >= 1) {
                log.info("Se encontraron " + cfdisCount + " CFDIs nuevos.");
                // Sends what is left after the full batches, e.g. 12 new groups with a batch size
                // of 5 give two packages in the loop and 2 groups here; paquete itself is passed
                // because it is not cleared afterwards.
                this.send(dataBuilder.toString().getBytes("UTF-8"), "Paquete-" + randomID + "-" + packageNumber++, paquete);
            }
        } catch (SQLException e) {
            String error = "Ocurrió un error mientras se ejecutaba el watcher de base de datos ";
            application.addToMainLog(error + e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            log.error("UnsupportedEncodingException ", e);
        }
        // Runs after every interval, even after a failed one, so the midnight check never misses a
        // cycle.
        this.insertLogBlank();
    }

    /**
     * Se envian los datos agrupados en un solo resource.
     *
     * @param dataToSend El array de bytes con los datos a enviar
     * @param sha1Hash El identificador
     */
    private void sendNotGroupedData(byte[] dataToSend, String sha1Hash) {
        // Empty arrays and identifiers already in db_watcher are skipped; otherwise the item is
        // shown in the main table, recorded as PENDING and passed on.
        if (dataToSend.length > 0 && !existsPrevRecord(sha1Hash)) {
            log.info("Enviando datos...");
            application.addToMainLog("Enviando datos...");
            application.addToMainTable(monitorID, sha1Hash, "Enviando", "Enviando...", new Date());
            // The data source is named with the identifier so the listener can link the payload to
            // its db_watcher record.
            ByteArrayDataSource ds = new ByteArrayDataSource(dataToSend, "application/octet-stream");
            ds.setName(sha1Hash);
            CONFIG.insertDBWatcherInfo(monitorID, sha1Hash, ERPClientUtils.getTime(), CONFIG.Status.PENDING);
            this.resourceAdded(ds);
        } else if (this.plugin == DatabaseWatcherConfig.Plugin.columnas) {
            log.info("No se encontraron cambios en los datos.");
        }
    }

    /**
     * se envian los datos al agrupador de threads.
     *
     * @param dataToSend
     * @param packageId
     * @param paquete
     */
    private void send(byte[] dataToSend, String packageId, Map paquete) {
        // An empty payload sends nothing. The listener receives a Map in which DATA holds the
        // named data source and PAQUETE maps each group hash to its row text.
        if (dataToSend.length > 0) {
            // Logs the whole payload at debug level, so large packages produce large log entries.
            log.debug("Se va a enviar data "
                    + new String(dataToSend));
            application.addToMainLog(ERPClientUtils.format(packageId, "Agregando a la cola de envios..."));
            application.addToMainTable(monitorID, packageId, "Pendiente", "Agregando a la cola de envios...", new Date());
            ByteArrayDataSource ds = new ByteArrayDataSource(dataToSend, "application/octet-stream");
            ds.setName(packageId);
            Map data = new HashMap();
            data.put("DATA", ds);
            data.put("PAQUETE", paquete);
            this.resourceAdded(data);
        }
    }

    /**
     * Looks up the hash in the local db_watcher table. When the lookup fails, it returns false, so
     * the item is treated as new.
     */
    private boolean existsPrevRecord(String hash) {
        boolean exists = false;
        String sql = "SELECT hash_code FROM db_watcher WHERE hash_code = ?";
        try {
            this.conn = CONFIG.doConnection2(null);

            PreparedStatement ps = this.conn.prepareStatement(sql);
            ps.setString(1, hash);
            ResultSet rs = ps.executeQuery();
            exists = rs.next();
        } catch (SQLException e) {
            log.error("Hubo problemas al guardar el registro de la información enviada HSQLDB.", e);
        } finally {
            CONFIG.releaseDBConnection(conn);
        }
        return exists;
    }

    private void insertLogBlank() {
        Calendar c = Calendar.getInstance();
        // Both bounds are exclusive: the window lies strictly between CONFIG.midNight and
        // CONFIG.midNightOffset.
        boolean inWindow = c.after(CONFIG.midNight) && c.before(CONFIG.midNightOffset);
        if (!logRolledOut && inWindow) {
            log.info("Control message");
        }
        // The flag follows the window, so the message is logged once each time the window opens.
        logRolledOut = inWindow;
    }

    /**
     * Las reglas de detección de un comprobante
     */
    private enum Rule {

        /**
         * The rules are chosen only by how many unicidad names were given, never by their values.
         */
        ONE_MATCH,
        TWO_MATCH,
        NO_MATCH;

        /**
         * 1 gives ONE_MATCH, 2 gives TWO_MATCH, and any other count, including 0 or 3, gives
         * NO_MATCH.
         */
        private static Rule getRule(int cuantity) {
            Rule resp;
            switch (cuantity) {
                case 1:
                    resp = Rule.ONE_MATCH;
                    break;
                case 2:
                    resp = Rule.TWO_MATCH;
                    break;
                default:
                    resp = Rule.NO_MATCH;
                    break;
            }
            return resp;
        }
    }

    /**
     * Standalone run: sets up basic log4j output, inserts a sample file into a test table, then
     * starts a watcher with two key columns and a test listener attached.
     */
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        String filePath[] = new String[1];
        filePath[0] = "/tmp/testdb/1999445C-9681-4CE6-A150-EA506315BF1B__8.xml";
        DatabaseWatcher.insertTEST(filePath);

        String user = "postgres";
        String pass = "<password>";
        String driver = "org.postgresql.Driver";
        String url = "jdbc:postgresql://192.168.1.2/db_sample";
        String monitorID = "TestDBWatch";

        int seconds = 50;
        String query = "SELECT byte_data FROM test_sample_db";
        int maxRows = 100;
        // Two names give TWO_MATCH, grouping rows by both columns.
        String unicidad[] = {"folio", "serie"};

        DatabaseWatcher dbw = new DatabaseWatcher(query, seconds, monitorID,
                user, pass, url, driver, maxRows, unicidad, 10);

        dbw.addListener(new DatabaseListenerTEST());
        dbw.start();
    }

    /**
     * Inserts each file as a row holding its name and streamed content; any exception is printed,
     * the remaining files are not inserted, and the connection is still released.
     */
    public static void insertTEST(String filePath[]) {
        Connection sql = null;
        try {
            sql = ODBCHelper.doConnection();
            String insert = "INSERT INTO test_sample_db(nombre, byte_data) VALUES (?, ?)";
            for (String path : filePath) {
                File file = new File(path);
                FileInputStream fis = new FileInputStream(file);
                PreparedStatement ps = sql.prepareStatement(insert);
                ps.setString(1, file.getName());
                // The file length is cast to int, so the declared stream length is only correct
                // for files under 2 GB.
                ps.setBinaryStream(2, fis, (int) file.length());
                ps.executeUpdate();
                ps.close();
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ODBCHelper.releaseDBConnection(sql);
        }
    }
}
