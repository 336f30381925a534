/*
 * Runs each web-service job once on the test thread against the servers from ServidoresDePrueba;
 * no monitor is started. The three directory monitors only supply configuration: send() asks
 * ERPSenderFactory for the sender a monitor's config calls for and runs it. The downloader and
 * mail sender tests call call() directly. Results are read from the server's records, files in
 * temporary folders, GreenMail's inbox, and the controller's log lines gathered into mainLog,
 * which is cleared before each test.
 */
package s.f.erp.remote.client.invoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.hsqldb.server.Server;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import com.solucionfactible.crm.ws.reportes.WSReporteDisenoControllerRemoteServiceLocator;
import com.solucionfactible.crm.ws.series.WSSerieFacturaControllerRemoteServiceLocator;

import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.ERPClientController;
import s.f.erp.remote.client.ServidoresDePrueba;
import s.f.erp.remote.client.config.Ambiente;
import s.f.erp.remote.client.config.ConfigHandler;
import s.f.erp.remote.client.config.DirectoryWatcherConfig;
import s.f.erp.remote.client.config.Modalidad;
import s.f.erp.utils.fs.watcher.BaseListener;
import standin.invoicing.InvoicingServer;

/**
 * The web-service jobs against the invoicing stand-in (stubs/invoicing-server), through the program's senders,
 * downloader and mail sender. The JVM needs -Djdk.net.hosts.file=stubs/invoicing-server/hosts and
 * -Djavax.net.ssl.trustStore=target/invoicing-standin/truststore.p12 (password changeit); the stand-in listens on
 * 127.0.0.1 ports 80 and 443, as the program's URLs say.
 */
public class ServiciosFacturacionTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String USER = "demo";
    private static final String PASS = "secreto";
    private static InvoicingServer server;
    private static GreenMail smtp;
    private static Server hsql;
    private static ConfigHandler config;
    /**
     * Shared by the downloader and mail sender tests, which take it as a constructor argument.
     */
    private static ERPClientController controller;
    /**
     * A synchronized list because log events may come from other threads; iteration over it must
     * hold its lock, which logged does.
     */
    private static final List<String> mainLog = Collections.synchronizedList(new ArrayList<String>());
    private static File descargas;

    @BeforeClass
    public static void startServers() throws Exception {
        smtp = ServidoresDePrueba.smtp();
        server = ServidoresDePrueba.facturacion(USER, PASS, smtp);
        // A different memory database name from the one MonitoresTest uses.
        hsql = ServidoresDePrueba.baseLocal("erpclientdb");

        descargas = tmp.newFolder("descargas");
        // Generacion runs in TESTING, while Timbrado and Autofactura run in PRODUCCION; only
        // Timbrado downloads, into descargas.
        String xml = "<root-config>"
                + monitor("Generacion", "txt", "GENERAR", "TESTING", "<download allowed=\"false\"/>")
                + monitor("Timbrado", "xml", "TIMBRAR", "PRODUCCION", "<download directory=\"" + descargas + "\" types=\"XML\" allowed=\"true\"/>")
                + monitor("Autofactura", "txt", "AUTOFACTURA", "PRODUCCION", "<download allowed=\"false\"/>")
                + "</root-config>";
        config = new ConfigHandler();
        config.loadConfig(new SAXBuilder().build(new StringReader(xml)));
        controller = new ERPClientController(null, config, false);
        ERPClientApp.getApplication().clientController = controller;

        // Sets INFO on this logger so the program's informational lines reach the appender
        // whatever level the log configuration gives it.
        Logger.getLogger(ERPClientController.class).setLevel(Level.INFO);
        Logger.getLogger(ERPClientController.class).addAppender(mainLogAppender);
    }

    /** Keeps the lines the program writes to its main log. */
    private static final AppenderSkeleton mainLogAppender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            // Stores the rendered message, after parameter substitution and without any layout,
            // which is why requiresLayout returns false.
            mainLog.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    /**
     * Each monitor gets its own temporary folder named after its ID. delProcessed="true" makes a
     * successful send delete the file, which is what the tests that expect the file gone rely on.
     */
    private static String monitor(String id, String ext, String action, String env, String download) throws Exception {
        File dir = tmp.newFolder(id);
        return "<config id=\"" + id + "\"><login user=\"" + USER + "\" password=\"" + PASS + "\"/>"
                + "<watch directory=\"" + dir + "\" interval=\"6\" delayToSend=\"0\" fileExtension=\"" + ext
                + "\" recursive=\"false\" delProcessed=\"true\"/>" + download + "<send allowed=\"false\"/>"
                + "<behavior action=\"" + action + "\" environment=\"" + env + "\"/></config>";
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // The logger is global, so the appender is removed to stop it collecting after this class.
        Logger.getLogger(ERPClientController.class).removeAppender(mainLogAppender);
        server.stop();
        smtp.stop();
        hsql.stop();
    }

    @Before
    public void clearLog() {
        // Keeps logged() limited to lines written during the current test.
        mainLog.clear();
    }

    /** Drops a file in the monitor's folder and runs the sender the program picks for it. */
    private static File send(String monitorID, String name, String content) throws Exception {
        File dir = ((DirectoryWatcherConfig) config.getMonitor(monitorID).getWatcherConfig()).getWatcherDir();
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // resubmit does nothing, so a failed send is not retried; send errors are recorded in
        // mainLog with a prefix so tests can look for them.
        BaseListener listener = new BaseListener(1) {
            @Override
            public void resubmit(Thread t, Exception e) {
            }

            @Override
            public void logSendError(Exception t) {
                mainLog.add("logSendError " + t.getMessage());
            }
        };
        // run() executes on the test thread, so everything the sender does has finished when send
        // returns.
        ERPSenderFactory.getInstance().getSender(listener, config.getMonitor(monitorID), file, name, null).run();
        return file;
    }

    private static boolean logged(String text) {
        synchronized (mainLog) {
            for (String line : mainLog) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Creates an invoice at the stand-in, as a generation would, and gives its UUID. */
    private static String factura(long folio) {
        // The X line's XML_FILENAME field names the XML download; folio 7 yields "factura-7A.xml",
        // the name descargaElXmlConElNombreDelCampoDinamico expects. The UUID is taken from the
        // first import result.
        String file = "|" + folio + "|A|C|XAXX010101000|Cliente de prueba|cliente@example.com|\n"
                + "|" + folio + "|A|D|2|Servicio|50.00|\n|" + folio + "|A|X|XML_FILENAME|factura-" + folio + "A.xml|\n";
        return server.getFacturacion().importar(USER, PASS, file.getBytes(StandardCharsets.UTF_8), false).resultados.get(0).uuid;
    }

    @Test
    public void generacionCreaElComprobanteYBorraElArchivoConector() throws Exception {
        File file = send("Generacion", "factura.txt", "|1|A|C|XAXX010101000|Cliente|c@example.com|\n|1|A|D|1|Servicio|100|\n");

        // The log line names the comprobante as folio then serie, here 1A.
        assertTrue(mainLog.toString(), logged("El comprobante ha sido creado con 1A"));
        assertFalse(file.exists());
        assertEquals(200, server.getFacturacion().obtenerDatos(USER, PASS, null, 1L, "A").estatus);
    }

    @Test
    public void archivoConectorMalFormadoDejaElErrorDelServidorYElArchivo() throws Exception {
        // A non-numeric folio ("x1") makes the server answer with error 301, and the file stays
        // because it is only deleted after a successful send.
        File file = send("Generacion", "mal.txt", "|x1|A|C|XAXX010101000|Cliente|c@example.com|\n");

        assertTrue(mainLog.toString(), logged("[301] Línea 1: el folio 'x1' no es un número"));
        assertTrue(file.exists());
    }

    @Test
    public void timbradoGuardaElXmlTimbradoYSuQr() throws Exception {
        File file = send("Timbrado", "cfdi.xml", "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" "
                + "Total=\"116.00\" Sello=\"c2VsbG8gZGUgcHJ1ZWJh\"><cfdi:Emisor Rfc=\"AAA010101AAA\"/>"
                + "<cfdi:Receptor Rfc=\"XAXX010101000\"/></cfdi:Comprobante>");

        // The stamped XML is saved under its UUID; the check below confirms that the name matches
        // the UUID attribute inside the file.
        File[] xml = descargas.listFiles((d, n) -> n.endsWith(".xml"));
        assertEquals(1, xml.length);
        String uuid = xml[0].getName().replace(".xml", "");
        assertTrue(new String(Files.readAllBytes(xml[0].toPath()), StandardCharsets.UTF_8).contains("UUID=\"" + uuid + "\""));
        byte[] png = Files.readAllBytes(new File(descargas, uuid + ".png").toPath());
        // A companion PNG with the same base name must start with the PNG signature bytes.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertFalse(file.exists());
    }

    @Test
    public void autofacturaImportaCadaTicket() throws Exception {
        // Two tickets, one per line; each has to be logged as imported.
        File file = send("Autofactura", "tickets.txt", "|T-100|2024-05-01|250.00|\n|T-101|2024-05-01|80.50|\n");

        assertTrue(mainLog.toString(), logged("Ticket T-100 importado"));
        assertTrue(mainLog.toString(), logged("Ticket T-101 importado"));
        assertFalse(file.exists());
    }

    @Test
    public void autofacturaConErrorDeSolicitudLoRegistraYConservaElArchivo() throws Exception {
        // A file with only a line break holds no tickets, and the server rejects it with 400.
        File file = send("Autofactura", "vacio.txt", "\n");

        assertTrue(mainLog.toString(), logged("[400] El archivo no contiene tickets"));
        assertTrue(file.exists());
    }

    @Test
    public void descargaElXmlConElNombreDelCampoDinamico() throws Exception {
        // Creates the invoice on the server first, so there is something to download.
        factura(7);
        File dir = tmp.newFolder();

        Object ok = new ERPFileDownloader(controller, USER, PASS, 7L, "A", dir, Ambiente.PRODUCCION, Modalidad.GENERAR, "Generacion", false).call();

        assertEquals(Boolean.TRUE, ok);
        byte[] expected = server.getFacturacion().obtenerDatos(USER, PASS, null, 7L, "A").xml;
        // Byte-for-byte equal to what the server holds, saved under the name from the XML_FILENAME
        // field.
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "factura-7A.xml").toPath()));
    }

    @Test
    public void descargaElPdfDelDiseno() throws Exception {
        factura(8);
        File dir = tmp.newFolder();

        // This constructor overload takes an extra 1L ahead of the folio; the expected file name
        // starts with "Factura", which is the name the server lists for design 1.
        Object ok = new ERPFileDownloader(controller, USER, PASS, 1L, 8L, "A", dir, Ambiente.TESTING, Modalidad.GENERAR, "Generacion", false).call();

        assertEquals(Boolean.TRUE, ok);
        byte[] pdf = Files.readAllBytes(new File(dir, "Factura-8A.pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void enviaElComprobantePorCorreo() throws Exception {
        factura(9);
        int before = smtp.getReceivedMessages().length;

        Object ok = new ERPMailSender(controller, USER, PASS, 9L, "A", false, "Su factura", "Gracias por su compra",
                "cliente@example.com", 1L, 5L, null, Ambiente.TESTING).call();

        assertEquals(Boolean.TRUE, ok);
        // The inbox is shared across tests, so the test waits for one message more than it counted
        // before and reads the message at that index.
        assertTrue(smtp.waitForIncomingEmail(10000, before + 1));
        MimeMessage mail = smtp.getReceivedMessages()[before];
        assertEquals("[cliente@example.com]", Arrays.toString(mail.getAllRecipients()));
        String data = GreenMailUtil.getWholeMessage(mail);
        assertTrue(data.contains("Subject: Su factura"));
        // Attachments are named with the serie before the folio, so folio 9 of serie A gives
        // A9.pdf and A9.xml.
        assertTrue(data.contains("filename=A9.pdf"));
        assertTrue(data.contains("filename=A9.xml"));
    }

    @Test
    public void cargaSeriesYDisenosDelServidor() throws Exception {
        // Calls the series and design services directly through their generated clients, without
        // going through the program's own code.
        HashMap series = new WSSerieFacturaControllerRemoteServiceLocator()
                .getWSSerieFactura(new URL("https://primary-host.example/crm/ws/WSSerieFactura")).buscaActivas(USER, PASS);
        HashMap disenos = new WSReporteDisenoControllerRemoteServiceLocator()
                .getWSReporteDiseno(new URL("https://primary-host.example/crm/ws/WSReporteDiseno")).buscaReportePorSeccion(USER, PASS, 20L);

        // The series are the ones given to facturacion() in ServidoresDePrueba.
        assertArrayEquals(new Object[]{"A", "B"}, (Object[]) series.get("SERIES"));
        Map porId = (Map) disenos.get("DISENOS");
        assertNotNull(porId);
        // The designs map is keyed by Long IDs, so plain int keys would not find them.
        assertEquals("Factura", porId.get(1L));
        assertEquals("Factura con logotipo", porId.get(2L));
    }
}
