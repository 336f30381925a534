package s.f.erp.remote.client.config;

import org.jdom.Element;

import s.f.util.InvalidDataException;

/**
 *
 * <p>Contrato de todas las configuraciones del cliente.</p>
 */
public interface ERPClientConfig {

    /**
     * Cargar la configuración definida en las etiquetas de <code>Element</code>. En caso de
     * que la información sea incompleta o no válida ocurre <code>InvalidDataException</code>.
     *
     * @param element La etiqueta <code>Element</code> con la información a cargar
     *
     * @throws InvalidDataException Si la información es inválida.
     */
    public void loadConfig(Element element) throws InvalidDataException;

}
