/*
 * Runs the five monitors built from one in-memory XML config end to end, the way the program
 * starts them. The setup starts GreenMail, the invoicing server and the local HSQLDB, then creates
 * the ERP tables that the database monitors poll. It then loads the config, installs it on the
 * ERPClientApp singleton and starts every monitor. Each test drops files or inserts rows, then
 * polls until the effect shows in folders, the local DB_WATCHER table, the invoicing server's
 * records or received mail. The running monitors, folders and connections are shared, so each test
 * uses its own folios to stay apart. The teardown stops every watcher through its private field
 * before shutting the servers and connections.
 */
package s.f.erp.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jakarta.mail.internet.MimeMessage;

import org.hsqldb.server.Server;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import s.f.erp.remote.client.config.ConfigHandler;
import s.f.erp.remote.client.config.DirectoryWatcherConfig;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.config.WatcherConfig;
import s.f.erp.remote.client.file.FileSplitter;
import s.f.erp.remote.client.invoice.ERPGeneracionSender;
import s.f.erp.utils.fs.watcher.AbstractResourceWatcher;
import standin.invoicing.InvoicingServer;

/**
 * The monitor jobs as the program starts them (ERPClientApp.startAllMonitors), against the invoicing stand-in
 * (stubs/invoicing-server on 127.0.0.1:80; the JVM needs -Djdk.net.hosts.file=stubs/invoicing-server/hosts), an
 * in-process HSQLDB as the ERP's database and GreenMail as the SMTP server.
 */
public class MonitoresTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These credentials are registered as the invoicing server's only user and written into every
     * monitor's login, so they must stay identical in both places.
     */
    private static final String USER = "demo";
    private static final String PASS = "secreto";
    private static InvoicingServer server;
    private static GreenMail smtp;
    private static Server hsql;
    /**
     * Reaches the program's local database served by hsql; tests read the DB_WATCHER state the
     * database monitors keep there.
     */
    private static Connection local;
    /**
     * The database polled by the two TIMBRAR monitors, which write their stamped result back into
     * it.
     */
    private static Connection erp;
    /** The generation monitor's own database, apart from the stamping monitors' */
    private static Connection ventas;
    /**
     * Shared by the setup, the teardown and tests that look up a monitor by ID.
     */
    private static ConfigHandler config;
    /**
     * Watched recursively by the Carpeta monitor; files sent from it are moved to procesados,
     * including ones from subfolders.
     */
    private static File carpeta;
    private static File procesados;
    /**
     * Watched by the Errores monitor, which deletes files that were sent and mails the business
     * errors of files that were not.
     */
    private static File errores;
    /**
     * Download target of the TIMBRAR monitors only, since monitor() allows downloads for that
     * action alone.
     */
    private static File descargas;

    @BeforeClass
    public static void iniciar() throws Exception {
        smtp = ServidoresDePrueba.smtp();
        server = ServidoresDePrueba.facturacion(USER, PASS, smtp);
        // Must run before the monitors start: it points the program's local data source at this
        // server and creates its tables, DB_WATCHER among them.
        hsql = ServidoresDePrueba.baseLocal("monitores");
        // The same name as passed to baseLocal; an in-process mem: connection in the same JVM
        // reaches the database the Server serves.
        local = DriverManager.getConnection("jdbc:hsqldb:mem:monitores", "SA", "");
        // The mem:erp database is created on first connection; the bd template below uses the same
        // URL, so the tables created here are the ones the monitors query.
        erp = DriverManager.getConnection("jdbc:hsqldb:mem:erp", "SA", "");
        ventas = DriverManager.getConnection("jdbc:hsqldb:mem:ventas", "SA", "");
        // renglon is an identity column that keeps insertion order; the BDGenera query sorts by it
        // within each folio and serie, so a comprobante's C line stays ahead of its D lines.
        ventas.createStatement().execute("CREATE TABLE conector(renglon INTEGER IDENTITY, folio INTEGER, serie VARCHAR(5), tipo CHAR(1),"
                + " c1 VARCHAR(60), c2 VARCHAR(60), c3 VARCHAR(60))");
        // A NULL xml_timbrado marks a pending row; both stamping queries select only those rows,
        // and sendCompleted fills the column.
        erp.createStatement().execute("CREATE TABLE cfdi(serie VARCHAR(5), folio VARCHAR(10), id INTEGER, xml VARCHAR(2000), xml_timbrado VARCHAR(8000))");
        // Same layout as cfdi but with the source XML in a VARBINARY column, so the stamping
        // monitor has to read bytes rather than text.
        erp.createStatement().execute("CREATE TABLE cfdi_bin(serie VARCHAR(5), folio VARCHAR(10), id INTEGER, xml VARBINARY(2000), xml_timbrado VARCHAR(8000))");

        carpeta = tmp.newFolder("carpeta");
        // Created before the monitors start, so the recursive Carpeta monitor has a subfolder in
        // which to find sub/dos.txt.
        new File(carpeta, "sub").mkdir();
        procesados = tmp.newFolder("procesados");
        errores = tmp.newFolder("errores");
        descargas = tmp.newFolder("descargas");
        // Shared opening of every database watch: it is left unclosed with a trailing space so
        // that each monitor appends its own query attributes and "/>", and BDGenera swaps mem:erp
        // for mem:ventas.
        String bd = "<watch_db driver=\"org.hsqldb.jdbc.JDBCDriver\" url=\"jdbc:hsqldb:mem:erp\" user=\"SA\" pass=\"\" interval=\"1\" delayToSend=\"1\" ";
        // emailNotifica points at GreenMail's dynamic port, so the error notifications of the
        // Errores monitor arrive in smtp, where correoPara reads them.
        String xml = "<root-config><emailNotifica user=\"erp@example.com\" password=\"x\" host=\"127.0.0.1\" port=\"" + smtp.getSmtp().getPort() + "\"/>"
                + monitor("Carpeta", "GENERAR", "<watch directory=\"" + carpeta + "\" interval=\"1\" delayToSend=\"0\" fileExtension=\"txt\""
                        + " recursive=\"true\" delProcessed=\"false\" processedDir=\"" + procesados + "\"/>")
                + monitor("Errores", "GENERAR", "<watch directory=\"" + errores + "\" interval=\"1\" delayToSend=\"0\" fileExtension=\"txt\""
                        + " delProcessed=\"true\" notifyError=\"true\"><notifica serie=\"b\" correo=\"serie-b@example.com\"/>"
                        + "<notifica correo=\"errores@example.com\"/></watch>")
                + monitor("BDGenera", "GENERAR", bd.replace("mem:erp", "mem:ventas") + "query=\"SELECT folio, serie, tipo, c1, c2, c3 FROM conector ORDER BY folio, serie, renglon\""
                        + " unicidad=\"FOLIO,SERIE\"/>")
                + monitor("BDTimbra", "TIMBRAR", bd + "query=\"SELECT serie, folio, id, xml FROM cfdi WHERE xml_timbrado IS NULL ORDER BY id\""
                        + " sendCompleted=\"UPDATE cfdi SET xml_timbrado = ? WHERE serie = ? AND folio = ? AND id = ?\"/>")
                + monitor("BDTimbraBin", "TIMBRAR", bd + "query=\"SELECT serie, folio, id, xml FROM cfdi_bin WHERE xml_timbrado IS NULL ORDER BY id\""
                        + " sendCompleted=\"UPDATE cfdi_bin SET xml_timbrado = ? WHERE serie = ? AND folio = ? AND id = ?\"/>")
                + "</root-config>";
        config = new ConfigHandler();
        config.loadConfig(new SAXBuilder().build(new StringReader(xml)));
        // Installs a controller over this config on the application singleton before any monitor
        // runs.
        ERPClientApp.getApplication().clientController = new ERPClientController(null, config, false);
        // ERPClientApp keeps its config in a static field (set with a null target); setting it by
        // reflection makes the application see the same object the monitors are built from.
        Field conf = ERPClientApp.class.getDeclaredField("config");
        conf.setAccessible(true);
        conf.set(null, config);
        // From here every monitor polls on its own thread once a second (interval="1"), so tests
        // only wait for results.
        ERPClientApp.getApplication().startAllMonitors(config);
    }

    /**
     * allowed is the string "true" only for TIMBRAR, so the two stamping monitors are the only
     * ones downloading into descargas; this is why exactly two XML files are expected after
     * stamping. Mail sending is off for all monitors.
     */
    private static String monitor(String id, String action, String watch) {
        return "<config id=\"" + id + "\"><login user=\"" + USER + "\" password=\"" + PASS + "\"/>" + watch + "<download directory=\""
                + descargas + "\" types=\"XML\" allowed=\"" + action.equals("TIMBRAR") + "\"/><send allowed=\"false\"/>"
                + "<behavior action=\"" + action + "\" environment=\"TESTING\"/></config>";
    }

    @AfterClass
    public static void detener() throws Exception {
        // Each watcher sits in a private field whose name depends on the config type: directory
        // configs hold myDirectoryWatcher and every other config is read as databaseWatcher.
        // Stopping them comes first, before the servers and databases they poll go away.
        for (MonitorConfig m : config.getAllConfigs().values()) {
            WatcherConfig w = m.getWatcherConfig();
            Field f = w.getClass().getDeclaredField(w instanceof DirectoryWatcherConfig ? "myDirectoryWatcher" : "databaseWatcher");
            f.setAccessible(true);
            ((AbstractResourceWatcher) f.get(w)).stop();
        }
        server.stop();
        smtp.stop();
        erp.close();
        ventas.close();
        local.close();
        hsql.stop();
    }

    private static String factura(long folio, String serie) {
        return "|" + folio + "|" + serie + "|C|XAXX010101000|Cliente|c@example.com|\n|" + folio + "|" + serie + "|D|1|Servicio|100.00|\n";
    }

    private static File escribe(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Polls up to 300 times with 100 ms sleeps, about 30 seconds, then asserts once more so that a
     * timeout fails with the message naming what never happened.
     */
    private static void esperar(String que, BooleanSupplier cumple) throws InterruptedException {
        for (int i = 0; i < 300 && !cumple.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(que, cumple.getAsBoolean());
    }

    /**
     * JDBC parameters are 1-based, hence i + 1; setObject lets the driver pick the SQL type from
     * each Java value, null included.
     */
    private static PreparedStatement prepara(Connection conn, String sql, Object... valores) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < valores.length; i++) {
            ps.setObject(i + 1, valores[i]);
        }
        return ps;
    }

    /**
     * Reads the first column of the first row, which fits COUNT(*) queries. SQLException is
     * rethrown unchecked because this is called inside BooleanSupplier lambdas, which cannot throw
     * checked exceptions.
     */
    private static int cuenta(Connection conn, String sql, Object... valores) {
        try (PreparedStatement ps = prepara(conn, sql, valores); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each row runs in its own statement; with JDBC's default auto-commit, every insert is visible
     * to the monitors' own connections as soon as it returns.
     */
    private static void inserta(Connection conn, String sql, Object[]... renglones) throws SQLException {
        for (Object[] renglon : renglones) {
            try (PreparedStatement ps = prepara(conn, sql, renglon)) {
                ps.executeUpdate();
            }
        }
    }

    /** The text of the first mail received for the address. */
    private static String correoPara(String para) throws Exception {
        // Same 30-second budget as esperar. A message matches when the recipient list, rendered by
        // Arrays.toString, contains the address, and the first match in receive order is returned;
        // fail throws, so the return after it is never reached.
        for (int i = 0; i < 300; i++) {
            for (MimeMessage m : smtp.getReceivedMessages()) {
                if (Arrays.toString(m.getAllRecipients()).contains(para)) {
                    return GreenMailUtil.getWholeMessage(m);
                }
            }
            Thread.sleep(100);
        }
        fail("No llegó correo para " + para);
        return null;
    }

    @Test
    public void carpetaYSubcarpetasSeEnvianYSeMuevenAProcesados() throws Exception {
        // One file at the top of the folder and one in the subfolder, to show the recursive watch
        // reaches both.
        File uno = escribe(new File(carpeta, "uno.txt"), factura(51, "A"));
        File dos = escribe(new File(carpeta, "sub/dos.txt"), factura(52, "A"));

        // Both files are expected directly in procesados under their bare names; the subfolder is
        // not recreated there.
        esperar("movidos", () -> new File(procesados, "uno.txt").isFile() && new File(procesados, "dos.txt").isFile());
        assertFalse(uno.exists());
        assertFalse(dos.exists());
        // Status 200 for folio 52 shows that the file from the subfolder was actually sent to the
        // server, not just moved.
        assertEquals(200, server.getFacturacion().obtenerDatos(USER, PASS, null, 52L, "A").estatus);
    }

    @Test
    public void errorDeNegocioLlegaALaNotificacionYSoloElArchivoCorrectoSeBorra() throws Exception {
        File bueno = escribe(new File(errores, "bueno.txt"), factura(61, "A"));
        // The server was set up with series A and B only, so series Z is rejected while bueno.txt
        // goes through.
        File malo = escribe(new File(errores, "malo.txt"), factura(62, "Z"));

        // Series Z has no notifica entry of its own (only series b has one), so the error goes to
        // the entry without a serie.
        String correo = correoPara("errores@example.com");
        // The body pairs the file name with the server's bracketed error code.
        assertTrue(correo.contains("malo.txt - [621]"));
        assertTrue("el asunto lleva serie y folio: " + correo, correo.contains("fiscal 62Z"));
        // bueno.txt is deleted because delProcessed is true; malo.txt stays because its send
        // failed.
        esperar("borrado", () -> !bueno.exists());
        assertTrue(malo.exists());
    }

    @Test
    public void laNotificacionPorSerieNoDependeDeMayusculas() throws Exception {
        // An anonymous subclass whose instance initializer calls notificaErrorNegocio directly, so
        // the notification path runs without any file being sent.
        new ERPGeneracionSender(null, new byte[0], "Errores", "x.txt", config.getMonitor("Errores"), null) {
            {
                notificaErrorNegocio(63L, "b", "[621] La serie 'b' no está activa", "x.txt");
            }
        };

        assertTrue(correoPara("serie-b@example.com").contains("x.txt - [621]"));
    }

    @Test
    public void archivoDivididoDaUnArchivoPorComprobanteConSusLineasComoVenian() throws Exception {
        // Expected parts show that the split key is the folio and serie pair as separate fields:
        // "|1|23|" and "|12|3|" would both read "123" if joined, yet they end up in different
        // files. A comprobante's lines stay together and in order.
        File destino = tmp.newFolder();
        File origen = escribe(new File(tmp.newFolder(), "varias.txt"),
                "|1|23|C|XAXX010101000|Uno|u@example.com|\n|1|23|D|1|Servicio|10.00|\n|12|3|C|XAXX010101000|Doce|d@example.com|\n");
        FileSplitter splitter = new FileSplitter(origen.getPath(), destino.getPath(), true, StandardCharsets.UTF_8, "Carpeta", 1, 2);
        Field periodo = FileSplitter.class.getDeclaredField("period");
        periodo.setAccessible(true);
        // Zeroes the private period field by reflection before call().
        periodo.set(splitter, 0L);

        splitter.call();

        List<String> partes = new ArrayList<String>();
        for (File parte : destino.listFiles()) {
            partes.add(String.join("\n", Files.readAllLines(parte.toPath())));
        }
        // listFiles gives no fixed order, so the parts are sorted before they are compared.
        Collections.sort(partes);
        assertEquals(Arrays.asList("|12|3|C|XAXX010101000|Doce|d@example.com|",
                "|1|23|C|XAXX010101000|Uno|u@example.com|\n|1|23|D|1|Servicio|10.00|"), partes);
    }

    @Test
    public void renglonesDeLaBaseSeAgrupanPorUnicidadYSeEnvian() throws Exception {
        // Four rows but two comprobantes: with unicidad FOLIO,SERIE the monitor groups the rows
        // for 81 A and for 82 B.
        inserta(ventas, "INSERT INTO conector(folio, serie, tipo, c1, c2, c3) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {81, "A", "C", "XAXX010101000", "Cliente", "c@example.com"}, new Object[] {81, "A", "D", "1", "Servicio", "10.00"},
                new Object[] {82, "B", "C", "XAXX010101000", "Cliente", "c@example.com"}, new Object[] {82, "B", "D", "2", "Producto", "5.00"});

        // Counts SENT rows in DB_WATCHER for BDGenera: two means one send per group, not one per
        // row.
        esperar("dos comprobantes enviados", () -> cuenta(local, "SELECT COUNT(*) FROM DB_WATCHER WHERE monitor_id = ? AND status = ?", "BDGenera", "SENT") == 2);
        assertEquals(200, server.getFacturacion().obtenerDatos(USER, PASS, null, 81L, "A").estatus);
        assertEquals(200, server.getFacturacion().obtenerDatos(USER, PASS, null, 82L, "B").estatus);
    }

    /** A row without XML, a binary XML column, and the sent state kept under the row's key. */
    @Test
    public void renglonesDeLaBaseSeTimbranUnaVezYElResultadoSeGuardaEnLaBase() throws Exception {
        // The Emisor RFC matches the one the invoicing server was set up with in
        // ServidoresDePrueba.facturacion.
        String cfdi = "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" Total=\"116.00\" Sello=\"c2VsbG8=\">"
                + "<cfdi:Emisor Rfc=\"AAA010101AAA\"/><cfdi:Receptor Rfc=\"XAXX010101000\"/></cfdi:Comprobante>";
        // Row 73 has no XML and is expected to stay unstamped.
        inserta(erp, "INSERT INTO cfdi(serie, folio, id, xml) VALUES (?, ?, ?, ?)",
                new Object[] {"T", "71", 1, cfdi}, new Object[] {"T", "73", 3, null});
        // The same document stored as UTF-8 bytes in the binary table.
        inserta(erp, "INSERT INTO cfdi_bin(serie, folio, id, xml) VALUES (?, ?, ?, ?)", new Object[] {"T", "72", 2, cfdi.getBytes(StandardCharsets.UTF_8)});

        esperar("timbrados", () -> cuenta(erp, "SELECT COUNT(*) FROM cfdi WHERE xml_timbrado LIKE ?", "%TimbreFiscalDigital%")
                + cuenta(erp, "SELECT COUNT(*) FROM cfdi_bin WHERE xml_timbrado LIKE ?", "%TimbreFiscalDigital%") == 2);
        // Leaves the monitors about three more one-second polls, so the counts below also show
        // that nothing was stamped or downloaded a second time.
        Thread.sleep(3000);
        // One download per stamped row: 71 from cfdi and 72 from cfdi_bin.
        assertEquals(2, descargas.listFiles((d, n) -> n.endsWith(".xml")).length);
        // The row without XML keeps a NULL xml_timbrado.
        assertEquals(1, cuenta(erp, "SELECT COUNT(*) FROM cfdi WHERE id = ? AND xml_timbrado IS NULL", 3));
        // The sent state is keyed by the row's serie, folio and id joined with underscores: T, 71,
        // 1 gives "T_71_1".
        assertEquals(2, cuenta(local, "SELECT COUNT(*) FROM DB_WATCHER WHERE status = ? AND hash_code IN (?, ?)", "SENT", "T_71_1", "T_72_2"));
    }
}
