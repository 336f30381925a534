/*
 * Reads the user name and password for authentication from a configuration element and keeps them
 * for the getters; the setters can replace them afterwards.
 */
package s.f.erp.remote.client.config;

import org.jdom.Element;

import s.f.util.InvalidDataException;
import s.f.util.Utils;

public class LoginConfig {

    private String userName = null;
    private String pass = null;

    /**
     * A missing element, or an empty user or password, throws before either field changes.
     */
    public void loadConfig(Element element) throws InvalidDataException {
        if (element == null) {
            throw new InvalidDataException("No se encontraron los datos de autenticaci\u00f3n en el archivo de configuraci\u00f3n.");
        }

        String usr = Utils.cleanString(element.getAttributeValue("user"));
        String pwd = Utils.cleanString(element.getAttributeValue("password"));
        if (usr.isEmpty() || pwd.isEmpty()) {
            throw new InvalidDataException("Informaci\u00f3n de login incompleta o inexistente");
        }

        // The check uses the cleaned values, but the fields store the raw attribute strings.
        this.userName = element.getAttributeValue("user");
        this.pass = element.getAttributeValue("password");

    }

    public String getUserName() {
        return this.userName;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
