/*
 * Exercises ERPClientAppLauncher end to end: the example config it generates must load in
 * ConfigHandler, including the e-mail log block left commented out, and console mode must start
 * the local database and the folder monitors from a config file. The second test sets CONFIG's
 * static fields as the command line would, runs the launcher, captures log4j messages through an
 * appender on the root logger, and polls them until the monitor reports the file it found. Its
 * finally shuts the database down and resets the shared CONFIG fields.
 */
package s.f.erp.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import s.f.erp.remote.client.config.ConfigHandler;
import s.f.erp.remote.client.config.EmailLoggingConfig;
import s.f.erp.remote.client.config.Modalidad;
import s.f.util.xml.XMLUtils;

public class ERPClientAppLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createConfigWritesAnExampleTheProgramLoads() throws Exception {
        File dir = tmp.newFolder("conf");
        // Writes config.xml into the given folder.
        ERPClientAppLauncher.generateConfig(dir.getPath());

        // The example names Windows folders (C:\generacion\...); they are moved into the temp folder.
        String xml = new String(Files.readAllBytes(new File(dir, "config.xml").toPath()), StandardCharsets.UTF_8)
                .replace("C:\\", tmp.getRoot().getPath() + "/").replace('\\', '/');
        // Parsed from the edited text rather than the file, so ConfigHandler sees the moved paths.
        Document doc = XMLUtils.loadXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        ConfigHandler config = new ConfigHandler();
        config.loadConfig(doc);

        // The test expects these config ids in this order.
        assertEquals("[Generacion, Timbrado, Autofactura]", config.getAllConfigs().keySet().toString());
        assertEquals(Modalidad.TIMBRAR, config.getMonitor("Timbrado").getCurrentBehavior());

        // The e-mail log block is commented out in the example; uncommented and turned on it must load.
        String emailLog = null;
        // The block is sought among the comment children of the first config element; if several
        // match, the last one is kept.
        for (Object o : doc.getRootElement().getChild("config").getContent()) {
            if (o instanceof Comment && ((Comment) o).getText().startsWith("<emailLog")) {
                // The comment holds the opening tag but not the closing one, which is appended so
                // the text parses as one element.
                emailLog = ((Comment) o).getText() + "</emailLog>";
            }
        }
        Element el = new SAXBuilder().build(new StringReader(emailLog)).getRootElement();
        // The example leaves it switched off; turnOn set to true must make isActive true.
        el.setAttribute("turnOn", "true");
        EmailLoggingConfig emailConfig = new EmailLoggingConfig();
        emailConfig.deserialize(el);
        assertTrue(emailConfig.isActive());
        // The example's password must come back unchanged when serialized.
        assertEquals("123123", emailConfig.serialize().getAttributeValue("password"));
    }

    @Test
    public void consoleModeStartsTheDatabaseAndTheMonitors() throws Exception {
        // Kept under target/ after the test: the monitor started here keeps watching it until the JVM ends.
        File home = new File("target/console-mode-test");
        // Cleared first so files from an earlier run cannot satisfy the checks.
        FileUtils.deleteDirectory(home);
        File entrada = new File(home, "entrada");
        entrada.mkdirs();
        // A .dat file in a watch set to fileExtension txt; the monitor is still expected to log it
        // as found.
        Files.write(new File(entrada, "nota.dat").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        File conf = new File(home, "config.xml");
        Files.write(conf.toPath(), ("<root-config><config id=\"Generacion\">"
                + "<login user=\"usuario@proveedor.example\" password=\"secreto\"/>"
                + "<watch directory=\"" + entrada.getAbsolutePath() + "\" interval=\"1\" delayToSend=\"1\" fileExtension=\"txt\""
                + " recursive=\"false\" delProcessed=\"false\"/><download allowed=\"false\"/><send allowed=\"false\"/>"
                + "<behavior action=\"GENERAR\" environment=\"TESTING\"/></config></root-config>").getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding port 0 picks a free port for the database, released before the launcher binds
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Synchronized because log events can arrive from other threads while the test thread
        // reads the list.
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        AppenderSkeleton capture = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // The rendered message is the formatted text without any layout, which is why
                // requiresLayout returns false.
                messages.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getRootLogger().addAppender(capture);

        // What --console -p <port> -cf <file> set before the launcher runs.
        CONFIG.CONSOLE_MODE = true;
        CONFIG.DB_PORT = port;
        CONFIG.PORT_COMMAND_SET = true;
        CONFIG.setConfigFile(conf);
        try {
            new ERPClientAppLauncher().run(new String[0]);

            String found = "MainLog: Se ha encontrado el archivo: \"nota.dat\"";
            // Polls up to 100 times at 100 ms, about ten seconds, for the monitor's report of the
            // file.
            for (int i = 0; i < 100 && !messages.contains(found); i++) {
                Thread.sleep(100);
            }
            // The launcher must log the port it was given.
            assertTrue(messages.contains("Base de datos inicializada en el puerto: " + port));
            assertTrue(messages.toString(), messages.contains(found));
            Connection conn = CONFIG.doConnection2(null);
            // The query succeeding shows the launcher created current_files; only that a row comes
            // back is checked.
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM current_files");
            assertTrue(rs.next());
            CONFIG.releaseDBConnection(conn);
            // The database is expected as a file named erpclientdb beside config.xml.
            assertTrue(new File(home, "erpclientdb.script").isFile());
        } finally {
            CONFIG.shutdownDB();
            Logger.getRootLogger().removeAppender(capture);
            CONFIG.CONSOLE_MODE = false;
            CONFIG.PORT_COMMAND_SET = false;
            // Resets the pool to 9001, HSQLDB's default port, rather than to a value saved before
            // the test.
            CONFIG.updateLocalDataSource(9001);
        }
    }
}
