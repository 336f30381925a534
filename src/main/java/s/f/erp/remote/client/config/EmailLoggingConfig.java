/*
 * Reads the emailLog element into the settings for sending the log by email, and writes the
 * current settings back as an element. deserialize checks the attributes, builds mail properties
 * under a mail.smtp. or mail.smtps. prefix, applies default values and parses the numbers. The
 * getters then expose that state. serialize rebuilds an element from the same fields, so it
 * reflects whatever the last deserialize or setter left. A static main measures how much text fits
 * in about 50 KB of UTF-8.
 */
package s.f.erp.remote.client.config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Element;

import s.f.erp.remote.client.logging.LogStatusType;
import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 *
 * <p>
 * Clase para guardar, leer y escribir nodos de configuración de EmailLogging.</p>
 */
public class EmailLoggingConfig {

    //Configuración para recibir log por email.
    private String user; // <emailLog user=...
    /**
     * user, pass, host and port keep the cleaned attribute strings, and the same four values are
     * also put into props under the chosen prefix.
     */
    private String pass;
    private String host;
    private String port;
    /**
     * Raw protocol attribute; only smtps, in any case, changes the property prefix.
     */
    private String protocol;
    private String[] para;
    private Properties props;
    private int capacity = 0;		/*<emailLog capacity="500"*/
    private int intervalMins = 0;	/*<emailLog capacity="500" interval="30" ...*/
    private boolean active = false;/* <emailLog turnOn="false" ...*/
    /**
     * Stays null when no category attribute is given; an unrecognised category becomes
     * LogStatusType.ALL_ERRORS.
     */
    private LogStatusType statusToSend;
    boolean secure = false;

    Logger log = Logger.getLogger(EmailLoggingConfig.class);

    /**
     * Cargar en memoria la configuración de emailLogging
     *
     * @param elEmailLog La configuración a aplicar
     *
     * @throws InvalidDataException Si la información faltante o es inválida
     */
    public void deserialize(Element elEmailLog) throws InvalidDataException {
        ///Si no se tiene el nodo no podemos crear un objeto vacío
        if (elEmailLog == null) {
            throw new InvalidDataException("No se encontró configuración para envio de log por correo");
        }

        log.debug("Cargando configuración emailLog");

        // Boolean.valueOf gives false for a missing attribute or any text other than true (in any
        // case), so the log stays off by default.
        boolean turnedOn = Boolean.valueOf(elEmailLog.getAttributeValue("turnOn"));
        String maxCapacity = Utils.cleanString(elEmailLog.getAttributeValue("capacity"));
        String interval = Utils.cleanString(elEmailLog.getAttributeValue("interval"));
        String localUser = Utils.cleanString(elEmailLog.getAttributeValue("user"));
        String localPass = Utils.cleanString(elEmailLog.getAttributeValue("password"));
        String localHost = Utils.cleanString(elEmailLog.getAttributeValue("host"));
        String localPort = Utils.cleanString(elEmailLog.getAttributeValue("port"));
        String to = Utils.cleanString(elEmailLog.getAttributeValue("to"));
        String category = Utils.cleanString(elEmailLog.getAttributeValue("category"));
        String localProtocol = Utils.cleanString(elEmailLog.getAttributeValue("protocol"));

        // The credentials and recipients are required only when the log is turned on; a disabled
        // element may leave them out and still loads.
        if (turnedOn && (localHost.isEmpty() || localUser.isEmpty() || localPass.isEmpty()
                || localPort.isEmpty() || to.isEmpty())) {
            throw new InvalidDataException("Hacen falta parametros para configurar correctamente"
                    + " el envío de log por email. Revise el valor de los atributos: "
                    + "host, to, port, user, password");
        }

        //smtps o smtp?
        String form = "mail.smtp.";
        // Any other protocol, including an empty one, keeps the mail.smtp. prefix.
        if (!localProtocol.isEmpty() && localProtocol.equalsIgnoreCase("smtps")) {
            form = "mail.smtps.";
            this.secure = true;
        }

        Properties localProps = new Properties();
        localProps.put(form + "user", localUser);
        localProps.put(form + "password", localPass);
        localProps.put(form + "host", localHost);
        localProps.put(form + "port", localPort);

        List<Element> xmlProps = elEmailLog.getChildren("property");
        Iterator<Element> it = xmlProps.listIterator();

        // Each property child is set after the four basic keys, so a child named mail.smtp.host
        // replaces that entry in props while the host field keeps the attribute value. Properties
        // rejects a null key or value, so a child without a name or value attribute fails with
        // NullPointerException.
        while (it.hasNext()) {
            Element el = it.next();
            localProps.setProperty(el.getAttributeValue("name"), el.getAttributeValue("value"));
        }

        //Aplicar valores default
        if (interval.isEmpty()) {
            interval = "30";
        }

        if (maxCapacity.isEmpty()) {
            maxCapacity = "500";
        }

        //Leer categoria de mensajes que se van a enviar por email al usuario. Si la categoría indicada no es
        //válida se hace un default a LogStatusType.ALL_ERRORS
        if (!category.isEmpty()) {
            try {
                statusToSend = LogStatusType.valueOfByFriendlyName(category);

            } catch (IllegalArgumentException e) {
                LogStatusType def = LogStatusType.ALL_ERRORS;
                log.warn("El valor '" + category + "' no representa una categoría válida");
                log.warn("Se usará default " + def.name());
                this.statusToSend = def;

                log.info("Categorías aceptadas:" + Arrays.toString(LogStatusType.values()));
            }
        }

        // The fields are assigned in order before the two parses. A non-numeric interval therefore
        // leaves the strings, props and active already updated, while intervalMins and capacity
        // keep their old values. A bad capacity leaves only capacity unchanged. In both cases the
        // parse error is wrapped in an InvalidDataException.
        try {
            //decir al objeto que estamos listos para guardar las properties
            this.user = localUser;
            this.pass = localPass;
            this.host = localHost;
            this.port = localPort;
            this.protocol = localProtocol;

            String[] tos = to.split(",|;");
            this.para = tos;

            this.props = localProps;
            this.active = turnedOn;
            this.intervalMins = Integer.parseInt(interval);
            this.capacity = Integer.parseInt(maxCapacity);
        } catch (NumberFormatException e) {
            InvalidDataException inv = new InvalidDataException();
            inv.addError("NumberFormatException", "No es un valor numérico " + e.getMessage());
            throw new InvalidDataException(inv);
        }

        if (!turnedOn) {
            log.info("Envío de log por email desactivado");
        } else {
            log.info("emailLog categoría seleccionada: " + this.statusToSend);
            log.info(String.format(
                    "Se configuró enviar Log por email, se enviará un correo cada %s minuto(s) o hasta que se reunan %s kb.",
                    this.intervalMins, this.capacity));
        }
    }

    public int getCapacity() {
        return capacity;
    }

    public Properties getProps() {
        return props;
    }

    public int getIntervalMins() {
        return intervalMins;
    }

    public String[] getPara() {
        return this.para;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public LogStatusType getStatusToSend() {
        return this.statusToSend;
    }

    /**
     * Escribir el estado actual de la configuración.
     */
    public Element serialize() {
        Element elEmailLog = new Element("emailLog");
        elEmailLog.setAttribute("turnOn", Boolean.toString(active));

        if (statusToSend != null) {
            elEmailLog.setAttribute("category", statusToSend.toString());
        }

        // Interval, capacity, credentials and recipients are written only as a group: both numbers
        // must be positive and every string field must be set.
        if (intervalMins > 0 && capacity > 0 && user != null && pass != null && host != null && port != null && para != null && protocol != null) {
            elEmailLog.setAttribute("interval", Integer.toString(intervalMins));
            elEmailLog.setAttribute("capacity", Integer.toString(capacity));

            elEmailLog.setAttribute("user", user);
            elEmailLog.setAttribute("password", pass);
            elEmailLog.setAttribute("host", host);
            elEmailLog.setAttribute("port", port);
            elEmailLog.setAttribute("protocol", protocol);
            String to = Arrays.toString(para);
            to = to.replaceAll("[\\[|\\]]", "");

            elEmailLog.setAttribute("to", to);
        }

        if (props != null) {

            List<Element> children = new ArrayList<Element>();
            // Only the keys left by ERPClientUtils.removeBasicProperties become property children;
            // the connection values are written as attributes above.
            Properties pro = ERPClientUtils.removeBasicProperties(props);

            Set set = pro.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {

                String key = (String) it.next();
                String val = pro.getProperty(key);
                Element prop = new Element("property");
                prop.setAttribute("name", key);
                prop.setAttribute("value", val);
                children.add(prop);
            }

            elEmailLog.addContent(children);
        }

        return elEmailLog;
    }

    /**
     * Main para probar que le entre justo 50Kb por correo
     */
    public static void main(String[] args) throws Exception {

        String sentence = "ánítá lava la tina ";

        StringBuffer total = new StringBuffer();
        // The condition re-encodes the whole buffer on every pass and stops once it goes past
        // 51200 bytes (50 × 1024), so the text ends just over that size. A newline is added every
        // 1000 passes, including before the first sentence.
        for (int i = 0; total.toString().getBytes("UTF-8").length <= 51200; i++) {
            if (i % 1000 == 0) {
                total.append("\n");
            }
            total.append(sentence);

        }

        System.out.println(total + " " + total.length());
        System.out.println(total.toString().getBytes("UTF-8").length);
        FileOutputStream fos = new FileOutputStream(new File("/tmp/testSize.txt"));
        // getBytes() with no argument encodes with the platform default charset, not the UTF-8
        // used in the loop.
        fos.write(total.toString().getBytes());
        fos.close();
    }

}
