package s.f.erp.remote.client.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.ERPClientController;
import s.f.erp.remote.client.config.ConfigHandler;
import s.f.erp.remote.client.config.EmailLoggingConfig;
import s.f.erp.remote.client.config.EmailNotificaConfig;

/**
 * Mail through GreenMail (com.icegreen:greenmail, SMTP and SMTPS on free ports): the notification settings, the
 * log mail and the copy of "(503)" lines to the main log.
 */
public class CorreosTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static GreenMail smtp;

    @BeforeClass
    public static void iniciar() {
        smtp = new GreenMail(new ServerSetup[]{new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort()});
        smtp.start();
        ERPClientApp.getApplication().clientController = new ERPClientController(null, new ConfigHandler(), false);
    }

    @AfterClass
    public static void detener() {
        smtp.stop();
    }

    private static Element elemento(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml)).getRootElement();
    }

    /** The texts of the mails received for the address. */
    private static List<String> correosPara(String para) throws Exception {
        List<String> textos = new ArrayList<String>();
        for (MimeMessage m : smtp.getReceivedMessages()) {
            if (m.getAllRecipients()[0].toString().equals(para)) {
                textos.add(m.getContent().toString());
            }
        }
        return textos;
    }

    @Test
    public void conSmtpsSeEnviaPorSmtpsYGuardarNoDejaLaContrasenaNiCambiaLaConfiguracion() throws Exception {
        EmailNotificaConfig conf = new EmailNotificaConfig();
        conf.loadConfig(elemento("<emailNotifica user=\"erp@example.com\" password=\"secreto\" host=\"127.0.0.1\" port=\""
                + smtp.getSmtps().getPort() + "\" protocol=\"smtps\"><property name=\"mail.smtps.ssl.trust\" value=\"*\"/>"
                + "<property name=\"mail.smtps.ssl.protocols\" value=\"TLSv1.2\"/></emailNotifica>"));

        Element guardado = conf.serialize();
        Object enviado = new ERPEmailSender(new String[]{"avisos@example.com"}, conf.isSecure(), conf.getProps(), "Error en 5A", "Aviso").call();

        assertEquals(2, guardado.getChildren("property").size());
        assertEquals(Boolean.TRUE, enviado);
        assertEquals("[Error en 5A]", correosPara("avisos@example.com").toString());
    }

    @Test
    public void lasLineasDelLogSeEnvianAlRebasarLaCapacidadYLasRestantesAlApagarlo() throws Exception {
        EmailLoggingConfig conf = new EmailLoggingConfig();
        conf.deserialize(elemento("<emailLog turnOn=\"true\" interval=\"30\" capacity=\"1\" host=\"127.0.0.1\" port=\"" + smtp.getSmtp().getPort()
                + "\" user=\"erp@example.com\" password=\"x\" to=\"log@example.com\" category=\"todo\" protocol=\"smtp\"/>"));
        ERPClientRollingFileAppender appender = new ERPClientRollingFileAppender(tmp.newFile("erp.log"), false);
        appender.addFilter(new LoggingFilter());
        Logger log = Logger.getLogger("prueba.correo");
        log.setAdditivity(false);
        log.addAppender(appender);

        appender.turnOnEmailLogging(conf);
        for (int i = 0; i < 30; i++) {
            log.info("Renglón de prueba número " + i + " del log que se manda por correo");
        }
        assertTrue("correo por capacidad", smtp.waitForIncomingEmail(10000, 1));
        log.info("Último renglón");
        appender.turnOffEmailLogging();
        log.info("Ya no se manda");

        String enviados = String.join("", correosPara("log@example.com"));
        assertTrue(enviados.contains("número 0 del log"));
        assertTrue(enviados.contains("número 29 del log"));
        assertTrue(enviados.contains("Último renglón"));
        assertFalse(enviados.contains("Ya no se manda"));
        log.removeAppender(appender);
    }

    @Test
    public void unRenglonCon503SeCopiaUnaVezAlLogPrincipal() throws Exception {
        File archivo = tmp.newFile("principal.log");
        ERPClientRollingFileAppender appender = new ERPClientRollingFileAppender(archivo, false);
        appender.addFilter(new LoggingFilter());
        Logger.getRootLogger().addAppender(appender);
        try {
            Logger.getLogger("prueba.503").error("El servidor respondió (503) Servicio no disponible");
        } finally {
            Logger.getRootLogger().removeAppender(appender);
            appender.close();
        }

        List<String> lineas = new ArrayList<String>();
        for (String linea : Files.readAllLines(archivo.toPath())) {
            if (linea.contains("(503)")) {
                lineas.add(linea);
            }
        }
        assertEquals(lineas.toString(), 2, lineas.size());
        assertTrue(lineas.get(1).contains("MainLog: "));
    }
}
