/*
 * Holds the e-mail sending settings read from a JDOM "send" element: whether sending is on,
 * subject, body, e-mail design id, default PDF design id, ZIP, XML and resend flags, and a map
 * from serie name to design id. loadConfig fills the fields in one pass, and getters and setters
 * expose them afterwards. Sending is turned off during loading when the e-mail design does not
 * parse, or when no serie entries can be read and there is no default PDF design to fall back on.
 */
package s.f.erp.remote.client.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

import s.f.util.InvalidDataException;
import s.f.util.Utils;

public class SendEmailConfig {

    private boolean sendAllowed = false;
    private boolean zipAttach = false;
    private boolean sendXML = false;
    private boolean reSendEmail = false;
    private String messageBody = null;
    private String subject = null;

    private Long emailDesign = null;
    private Long defaultPDFDesign = null;
    /**
     * Starts as the shared immutable empty map, so getEmailSeries returns a non-null map even when
     * no series were ever loaded; adding to it in that state throws UnsupportedOperationException.
     */
    private Map<String, Long> emailSeries = Collections.EMPTY_MAP;
    private final Logger logger = Logger.getLogger(SendEmailConfig.class);

    /**
     * Fields other than sendAllowed are only written inside the allowed branch, so on a reused
     * instance with sending off, subject, designs and series keep values from an earlier load.
     */
    public void loadConfig(Element elSend) throws InvalidDataException {
        if (elSend == null) {
            throw new InvalidDataException(
                    "Ocurrió uno o varios errores mientras se cargaba la configuración: Elemento send");
        }
        logger.debug("Leyendo configuración de envío de e-mail", null);

        // Boolean.valueOf is true only for "true" in any letter case; a missing attribute or "yes"
        // gives false, and then nothing else is read.
        sendAllowed = Boolean.valueOf(elSend.getAttributeValue("allowed"));
        if (sendAllowed) {
            subject = Utils.cleanString(elSend.getAttributeValue("subject"));
            messageBody = Utils.cleanString(elSend.getAttributeValue("customMessage"));
            if (!Utils.isParameterValid(subject)) {
                subject = "Comprobantes Fiscales Digitales";
            }
            zipAttach = Boolean.valueOf(elSend.getAttributeValue("zipAttachments"));
            sendXML = Boolean.valueOf(elSend.getAttributeValue("sendXML"));
            String strEmailDesign = elSend.getAttributeValue("emailDesign");
            try {
                emailDesign = Long.valueOf(Utils.cleanString(strEmailDesign));
            } catch (NumberFormatException e) {
                logger.warn(String.format("No se pudo interpretar el diseño de e-mail \"%s\"", strEmailDesign));
                logger.info("Característica de envío de emails desactivada", null);
                // Loading still goes on after this, so the PDF design, series and resend flag are
                // stored even though sending is now off.
                sendAllowed = false;
            }
            String strPDFDesign = elSend.getAttributeValue("PDFDesign");
            try {
                // A failure here leaves defaultPDFDesign as it was (null on a first load), which
                // decides below whether a series error disables sending.
                defaultPDFDesign = Long.valueOf(Utils.cleanString(strPDFDesign));
            } catch (NumberFormatException e) {
                logger.warn(String.format("No se pudo interpretar el diseño de PDF por default para envio de e-mail \"%s\"", strPDFDesign));
            }
            List<Element> series = elSend.getChildren("serie");
            try {
                logger.info("Cargando información de diseños para envío de e-mail");
                Map seriesConfig = readSeries(series);
                // A fresh HashMap replaces the empty immutable default, so the stored series map
                // can be written to.
                emailSeries = new HashMap();
                emailSeries.putAll(seriesConfig);
            } catch (InvalidDataException e) {
                logger.debug("Problemas cargando la configuración de diseños para envío de e-mail", e);
                if (defaultPDFDesign != null) {
                    logger.error("Problemas cargando la configuración de diseños para envío de e-mail se usará diseño de PDF por default: " + defaultPDFDesign);
                } else {
                    logger.error("Problemas cargando la configuración de diseños para envío de e-mail y no se cuenta con diseño por default, envío de e-mails será desactivao ");
                    sendAllowed = false;
                }
            }
            String strReSendEmail = elSend.getAttributeValue("reSendEmail");
            try {
                reSendEmail = Boolean.valueOf(strReSendEmail);
            } catch (Exception e) {
                reSendEmail = false;
            }
            // The summary is logged only when sending survived every check above.
            if (sendAllowed) {
                logger.info("   Asunto de e-mail: " + subject);
                logger.info("   Cuerpo de e-mail: " + messageBody);
                logger.info("   Diseño de e-mail: " + emailDesign);
                logger.info("   Diseño de PDF predeterminado por e-mail: " + defaultPDFDesign);
                logger.info("   Comprimir adjuntos en ZIP: " + (zipAttach ? "Sí" : "No"));
                logger.info("   Re-envio de correos de comprobantes ya creados: " + (reSendEmail ? "Sí" : "No"));
            }
        }
        logger.debug((sendAllowed ? "Característica de envios activada" : "Caracteristica de envios no activada"));
    }

    public Map<String, Long> getEmailSeries() {
        return emailSeries;
    }

    public Long getDefaultPDFDesign() {
        return defaultPDFDesign;
    }

    public Long getEmailDesign() {
        return emailDesign;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public boolean isSendXMLAllowed() {
        return sendXML;
    }

    public boolean isZipAttach() {
        return zipAttach;
    }

    public boolean isSendAllowed() {
        return sendAllowed;
    }

    public void setDefaultPDFDesign(Long defaultPDFDesign) {
        this.defaultPDFDesign = defaultPDFDesign;
    }

    public void setEmailDesign(Long emailDesign) {
        this.emailDesign = emailDesign;
    }

    /**
     * Stores the given map itself in place of the one loadConfig built.
     */
    public void setMailSeries(Map<String, Long> mailSeries) {
        this.emailSeries = mailSeries;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public void setSendAllowed(boolean sendAllowed) {
        this.sendAllowed = sendAllowed;
    }

    public void setSendXML(boolean sendXML) {
        this.sendXML = sendXML;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setZipAttach(boolean zipAttach) {
        this.zipAttach = zipAttach;
    }

    public boolean isReSendEmail() {
        return reSendEmail;
    }

    public void setReSendEmail(boolean reSendEmail) {
        this.reSendEmail = reSendEmail;
    }

    /**
     * Maps each serie child's name to its design id. A design that is not a number is logged and
     * stored as null rather than skipped, and a repeated name keeps its last value. Example:
     * name="A" design="5" and name="B" design="x" give {A=5, B=null}. A null or empty list throws,
     * so the caller can fall back to the default PDF design.
     */
    private Map readSeries(List<Element> series) throws InvalidDataException {
        if (series == null || series.isEmpty()) {
            throw new InvalidDataException("No hay series para leer");
        }
        Map<String, Long> seriesConfig = new HashMap();
        for (Element sData : series) {
            Long diseno = null;
            String serieName = Utils.cleanString(sData.getAttributeValue("name"));
            try {
                diseno = Long.valueOf(sData.getAttributeValue("design"));
                logger.info(String.format("Se asocia el diseño \"%d\" a la serie \"%s\". para el envio de emails", diseno, serieName), null);
            } catch (NumberFormatException e) {
                logger.debug("Valor incorrecto en el atributo design para la serie: " + serieName + " para envio de emails", null);
                logger.info("Valor incorrecto en el atributo design para la serie: " + serieName + " para envio de emails");
            }
            seriesConfig.put(serieName, diseno);
        }
        return seriesConfig;
    }
}
