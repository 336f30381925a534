/*
 * Holds the SMTP settings for email notifications: loadConfig reads them from an emailNotifica
 * element and serialize writes them back. loadConfig requires user, password, host and port,
 * builds properties under a mail.smtp. or mail.smtps. prefix, adds any property children and then
 * stores everything. The getters expose these fields, and serialize rebuilds the element from
 * them.
 */
package s.f.erp.remote.client.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Element;

import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 *
 * <p>
 * Clase para guardar, leer y escribir nodos de configuración de EmailNotifica</p>
 */
public class EmailNotificaConfig {

    private String user;
    private String pass;
    private String host;
    private String port;
    private Properties props;
    /**
     * Set to true only when loadConfig sees smtps as the protocol, in any case; it is never set
     * back to false, and serialize derives the protocol attribute from this flag alone.
     */
    private boolean secure = false;

    private Logger log = Logger.getLogger(getClass());

    public EmailNotificaConfig() {

    }

    public void loadConfig(Element element) throws InvalidDataException {

        //Si no se tiene el nodo no podemos crear un objeto vacío
        if (element == null) {
            throw new InvalidDataException("No se encontró configuración para emailNotifica");
        }

        log.debug("Cargando configuración emailNotifica");

        String localUser = Utils.cleanString(element.getAttributeValue("user"));
        String localPass = Utils.cleanString(element.getAttributeValue("password"));
        String localHost = Utils.cleanString(element.getAttributeValue("host"));
        String localPort = Utils.cleanString(element.getAttributeValue("port"));
        String localProtocol = Utils.cleanString(element.getAttributeValue("protocol"));

        // All four values are required whenever the element exists, because there is no on/off
        // attribute as in the email log.
        if (localHost.isEmpty() || localUser.isEmpty() || localPass.isEmpty() || localPort.isEmpty()) {
            throw new InvalidDataException("Hacen falta parametros para configurar correctamente"
                    + " el envío de notificación por email. Revise el valor de los atributos: "
                    + "host, port, user, pass");
        }

        //smtps o smtp?
        String form = "mail.smtp.";
        if (!localProtocol.isEmpty() && localProtocol.equalsIgnoreCase("smtps")) {
            form = "mail.smtps.";
            this.secure = true;
        }

        Properties localProps = new Properties();
        localProps.put(form + "user", localUser);
        localProps.put(form + "password", localPass);
        localProps.put(form + "host", localHost);
        localProps.put(form + "port", localPort);

        List<Element> xmlProps = element.getChildren("property");
        Iterator<Element> it = xmlProps.listIterator();

        // Children are applied after the basic keys, so a child with the same name replaces that
        // entry in props but not the matching field.
        while (it.hasNext()) {
            Element el = it.next();
            localProps.setProperty(el.getAttributeValue("name"), el.getAttributeValue("value"));
        }

        try {
            //decir al objeto que estamos listos para guardar las properties
            this.user = localUser;
            this.pass = localPass;
            this.host = localHost;
            this.port = localPort;

            this.props = localProps;

        } catch (NumberFormatException e) {
            InvalidDataException inv = new InvalidDataException();
            inv.addError("NumberFormatException", "No es un valor numérico " + e.getMessage());
            throw new InvalidDataException(inv);
        }

    }

    public String getHost() {
        return this.host;
    }

    public String getPass() {
        return this.pass;
    }

    public String getPort() {
        return this.port;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public Properties getProps() {
        return this.props;
    }

    public String getUser() {
        return this.user;
    }

    public Element serialize() {

        // An object that has never loaded anything serializes to an empty emailNotifica element.
        Element elEmailLog = new Element("emailNotifica");

        if (this.user != null && this.pass != null && this.host != null && this.port != null) {
            elEmailLog.setAttribute("user", this.user);
            elEmailLog.setAttribute("password", this.pass);
            elEmailLog.setAttribute("host", this.host);
            elEmailLog.setAttribute("port", this.port);
            // The protocol text itself is not stored, so "SMTPS" is written back as smtps, and any
            // other value, including an empty one, is written as smtp.
            elEmailLog.setAttribute("protocol", this.secure ? "smtps" : "smtp");
        }

        if (this.props != null) {

            List<Element> children = new ArrayList<Element>();
            // Only the keys left by removeBasicProperties become property children; the basic
            // values go out as attributes above.
            Properties pro = ERPClientUtils.removeBasicProperties(this.props);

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
}
