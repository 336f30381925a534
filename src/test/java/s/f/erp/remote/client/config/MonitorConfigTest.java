/*
 * Loads monitor configs from XML strings and serializes each one with serialize(). It then builds
 * a fresh MonitorConfig from the resulting element under the same ID and loads it again. The tests
 * compare the behavior, the downloads and send flags and the sendCompleted statement before and
 * after. They cover a missing download and behavior element, a downloads config set to null, and a
 * missing sendCompleted attribute.
 */
package s.f.erp.remote.client.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * A monitor written by ConfigHandler.writeConfig (MonitorConfig.serialize) must load again with the
 * same settings.
 */
public class MonitorConfigTest {

    private static final String SEND_COMPLETED = "UPDATE FACTURAS SET XML = ? WHERE FOLIO = ? AND SERIE = ? AND ID = ?";

    /**
     * Detaches the root from its document so the monitor gets a standalone element, like the one
     * serialize returns; loadConfig must run before any getter is read.
     */
    private static MonitorConfig load(String xml) throws Exception {
        Element el = new SAXBuilder().build(new StringReader(xml)).getRootElement();
        MonitorConfig m = new MonitorConfig((Element) el.detach(), "BD");
        m.loadConfig();
        return m;
    }

    private static MonitorConfig saveAndReload(MonitorConfig m) throws Exception {
        MonitorConfig again = new MonitorConfig(m.serialize(), m.getMonitorID());
        again.loadConfig();
        return again;
    }

    /**
     * The monitor has no download or behavior element, so loading falls back to defaults; the send
     * argument is appended as given.
     */
    private static String dbMonitor(String send) {
        return "<config id=\"BD\"><login user=\"usuario@proveedor.example\" password=\"secreto\"/>"
                + "<watch_db driver=\"org.hsqldb.jdbc.JDBCDriver\" url=\"jdbc:hsqldb:mem:erp\" user=\"sa\" pass=\"\""
                + " query=\"SELECT FOLIO, SERIE FROM FACTURAS\" unicidad=\"FOLIO,SERIE\" interval=\"5\""
                + " sendCompleted=\"" + SEND_COMPLETED + "\"/>" + send + "</config>";
    }

    @Test
    public void monitorWithoutDownloadOrBehaviorLoadsAndSaves() throws Exception {
        MonitorConfig m = load(dbMonitor(""));
        // Without a behavior element the monitor loads as GENERAR.
        assertEquals(Modalidad.GENERAR, m.getCurrentBehavior());

        MonitorConfig again = saveAndReload(m);
        assertEquals(Modalidad.GENERAR, again.getCurrentBehavior());
        assertFalse(again.getDownloadsConfig().isDownloadsAllowed());

        // An AUTOFACTURA monitor made in the config dialog has no downloads config at all.
        m.setCurrentBehavior(Modalidad.AUTOFACTURA);
        // A null downloads config still has to serialize to something that reloads as downloads
        // not allowed.
        m.setDownloadsConfig(null);
        again = saveAndReload(m);
        assertEquals(Modalidad.AUTOFACTURA, again.getCurrentBehavior());
        assertFalse(again.getDownloadsConfig().isDownloadsAllowed());
    }

    @Test
    public void sendXmlAndSendCompletedSurviveSaveAndReload() throws Exception {
        MonitorConfig m = load(dbMonitor("<send allowed=\"true\" sendXML=\"true\" emailDesign=\"1551\" PDFDesign=\"368838\"/>"));
        assertTrue(m.getSendEmailConfig().isSendXMLAllowed());

        MonitorConfig again = saveAndReload(m);
        assertTrue(again.getSendEmailConfig().isSendAllowed());
        assertTrue(again.getSendEmailConfig().isSendXMLAllowed());
        assertEquals(SEND_COMPLETED, ((DatabaseWatcherConfig) again.getWatcherConfig()).getSendCompleted());

        // With the attribute removed, the reloaded value is null rather than an empty string.
        MonitorConfig withoutCompleted = load(dbMonitor("").replace(" sendCompleted=\"" + SEND_COMPLETED + "\"", ""));
        assertNull(((DatabaseWatcherConfig) saveAndReload(withoutCompleted).getWatcherConfig()).getSendCompleted());
    }
}
