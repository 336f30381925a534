package s.f.util.xml;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import s.f.util.InvalidDataException;

/**
 * Lectura de documentos XML con JDOM.
 */
public class XMLUtils {

    /**
     * Lee un documento XML y cierra el flujo al terminar.
     *
     * @throws InvalidDataException si el flujo no se puede leer o no contiene XML bien formado
     */
    public static Document loadXML(InputStream in) throws InvalidDataException {
        try {
            return new SAXBuilder().build(in);
        } catch (JDOMException e) {
            throw new InvalidDataException("El XML no es válido: " + e.getMessage());
        } catch (IOException e) {
            throw new InvalidDataException("No se pudo leer el XML: " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // El documento ya se leyó o ya se reportó el error de lectura.
            }
        }
    }
}
