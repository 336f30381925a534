/*
 * Builds the AutoFactura importar request and turns the answer into plain objects. importar puts
 * the user and password into two SOAP header elements and places an importar body element holding
 * the optional file. It hands the envelope to the inherited call, which sends it, requires a
 * return element, and passes that element to Importacion.parse. The stub fills the request holder
 * classes through setters and reads their fields directly. Only parse fills the response classes,
 * which expose getters.
 */
package s.f.erp.ws.autofactura;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

import s.f.erp.ws.SoapStub;

/**
 * Cliente Axis2 del servicio web AutoFactura (importar).
 * <p>
 * Document/literal: las credenciales van en los encabezados SOAP {@code <clientId>} y {@code <password>}; el
 * cuerpo es {@code <importar><file>} (base64) del espacio de nombres {@link #NS}, y la respuesta
 * {@code <importarResponse><return>} trae status, mensaje, idTransaccion y un {@code resultados} por ticket.
 */
public class AutoFacturaStub extends SoapStub {

    /**
     * Namespace of the header elements, the request body and every element read back; the base
     * class also uses it to find return, so an answer in another namespace fails with AxisFault.
     */
    public static final String NS = "urn:sf-erp:ws:autofactura";

    public AutoFacturaStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint, "AutoFactura", NS, "AutoFactura");
    }

    /**
     * Passes a null configuration context through the base constructor to the ServiceClient.
     */
    public AutoFacturaStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    /**
     * clientId and password must be non-null because their fields are read directly, and so must
     * importar. Its inner Importar may be null, in which case an empty importar element is sent.
     */
    public ImportarResponseE importar(ImportarE importar, ClientId clientId, Password password) throws RemoteException {
        SOAPFactory f = factory();
        OMNamespace ns = f.createOMNamespace(NS, "af");
        SOAPEnvelope env = f.getDefaultEnvelope();
        // Both header elements are attached even when the value is null, then only without text,
        // whereas body fields written by add() are left out when null.
        addHeader(textElement(f, ns, "clientId", clientId.userName), env);
        addHeader(textElement(f, ns, "password", password.password), env);
        OMElement payload = f.createOMElement("importar", ns, env.getBody());
        Importar imp = importar.importar;
        if (imp != null) {
            add(payload, "file", imp.file);
        }
        ImportarResponseE r = new ImportarResponseE();
        r.importarResponse = new ImportarResponse();
        // The envelope overload is needed because the headers are already in the envelope, so the
        // action is given here instead of being derived from the payload name. A SOAP fault or a
        // missing return comes out as AxisFault.
        r.importarResponse._return = call(env, "urn:importar", Importacion::parse);
        return r;
    }

    // <editor-fold defaultstate="collapsed" desc="SOAP">
    private static OMElement textElement(OMFactory f, OMNamespace ns, String name, String value) {
        // The element is created without a parent so addHeader can attach it to the envelope's
        // header.
        OMElement el = f.createOMElement(name, ns);
        if (value != null) {
            el.setText(value);
        }
        return el;
    }
    // </editor-fold>

    /**
     * Encabezado SOAP con el usuario.
     */
    public static class ClientId {

        private final String userName;

        public ClientId(String userName) {
            this.userName = userName;
        }
    }

    /**
     * Encabezado SOAP con la contraseña.
     */
    public static class Password {

        private final String password;

        public Password(String password) {
            this.password = password;
        }
    }

    public static class ImportarE {

        private Importar importar;

        public void setImportar(Importar importar) {
            this.importar = importar;
        }
    }

    public static class Importar {

        private DataHandler file;

        public void setFile(DataHandler file) {
            this.file = file;
        }
    }

    public static class ImportarResponseE {

        private ImportarResponse importarResponse;

        public ImportarResponse getImportarResponse() {
            return importarResponse;
        }
    }

    public static class ImportarResponse {

        private Importacion _return;

        public Importacion get_return() {
            return _return;
        }
    }

    public static class Importacion {

        private int status;
        private String mensaje;
        private String idTransaccion;
        private ResultadoImportacion[] resultados;

        public int getStatus() {
            return status;
        }

        public String getMensaje() {
            return mensaje;
        }

        public String getIdTransaccion() {
            return idTransaccion;
        }

        public ResultadoImportacion[] getResultados() {
            return resultados;
        }

        /**
         * A missing status reads as 0, and a missing mensaje or idTransaccion as null. Status text
         * that is not a number makes Integer.parseInt throw NumberFormatException.
         */
        static Importacion parse(OMElement el) {
            Importacion imp = new Importacion();
            imp.status = intValue(el, NS, "status");
            imp.mensaje = text(el, NS, "mensaje");
            imp.idTransaccion = text(el, NS, "idTransaccion");
            List<ResultadoImportacion> list = new ArrayList<ResultadoImportacion>();
            // Each resultados child becomes one ResultadoImportacion in document order; for
            // example, three such children give an array of length three.
            for (OMElement r : children(el, NS, "resultados")) {
                ResultadoImportacion res = new ResultadoImportacion();
                res.status = intValue(r, NS, "status");
                res.noTicket = text(r, NS, "noTicket");
                res.mensaje = text(r, NS, "mensaje");
                list.add(res);
            }
            // With no resultados children the field is null, not an empty array, so getResultados
            // must be checked for null.
            imp.resultados = list.isEmpty() ? null : list.toArray(new ResultadoImportacion[list.size()]);
            return imp;
        }
    }

    public static class ResultadoImportacion {

        private int status;
        private String noTicket;
        private String mensaje;

        public int getStatus() {
            return status;
        }

        public String getNoTicket() {
            return noTicket;
        }

        public String getMensaje() {
            return mensaje;
        }
    }
}
