package s.f.erp.remote.client.config;

import org.jdom.Element;

/**
 *
 * <p>Configuraciones del cliente que proveen el XML correspondiente a su estado actual.</p>
 */
public interface ERPClientConfigElement {

    /**
     * Builds an XML element holding the current state of this configuration.
     */
    public Element serialize();

}
