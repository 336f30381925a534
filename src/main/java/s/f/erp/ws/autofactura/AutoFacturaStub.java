package s.f.erp.ws.autofactura;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * Cliente Axis2 del servicio web AutoFactura (importar).
 * <p>
 * Document/literal: las credenciales van en los encabezados SOAP {@code <clientId>} y {@code <password>}; el
 * cuerpo es {@code <importar><file>} (base64) del espacio de nombres {@link #NS}, y la respuesta
 * {@code <importarResponse><return>} trae status, mensaje, idTransaccion y un {@code resultados} por ticket.
 */
public class AutoFacturaStub extends Stub {

    public static final String NS = "urn:sf-erp:ws:autofactura";
    private static int counter = 0;

    public AutoFacturaStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        _service = new AxisService("AutoFactura" + nextId());
        addAnonymousOperations();
        _serviceClient = new ServiceClient(configurationContext, _service);
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
    }

    public AutoFacturaStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    private static synchronized int nextId() {
        return ++counter;
    }

    public ImportarResponseE importar(ImportarE importar, ClientId clientId, Password password) throws RemoteException {
        MessageContext out = new MessageContext();
        try {
            OperationClient client = _serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
            client.getOptions().setAction("urn:importar");
            SOAPFactory f = getFactory(client.getOptions().getSoapVersionURI());
            OMNamespace ns = f.createOMNamespace(NS, "af");
            SOAPEnvelope env = f.getDefaultEnvelope();
            addHeader(textElement(f, ns, "clientId", clientId.userName), env);
            addHeader(textElement(f, ns, "password", password.password), env);
            OMElement payload = f.createOMElement("importar", ns, env.getBody());
            Importar imp = importar.importar;
            if (imp != null && imp.file != null) {
                f.createOMElement("file", ns, payload).addChild(f.createOMText(imp.file, false));
            }
            // The connection is released below once the answer has been read, not by the transport before.
            out.setProperty(HTTPConstants.AUTO_RELEASE_CONNECTION, Boolean.FALSE);
            out.setEnvelope(env);
            client.addMessageContext(out);
            client.execute(true);
            MessageContext in = client.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
            in.getEnvelope().build();

            OMElement response = in.getEnvelope().getBody().getFirstElement();
            OMElement ret = response == null ? null : child(response, "return");
            if (ret == null) {
                throw new AxisFault("Respuesta sin elemento 'return' del servicio AutoFactura");
            }
            ImportarResponseE r = new ImportarResponseE();
            r.importarResponse = new ImportarResponse();
            r.importarResponse._return = Importacion.parse(ret);
            return r;
        } finally {
            if (out.getTransportOut() != null) {
                out.getTransportOut().getSender().cleanup(out);
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="SOAP">
    private static OMElement textElement(OMFactory f, OMNamespace ns, String name, String value) {
        OMElement el = f.createOMElement(name, ns);
        if (value != null) {
            el.setText(value);
        }
        return el;
    }

    private static OMElement child(OMElement parent, String name) {
        return parent.getFirstChildWithName(new QName(NS, name));
    }

    private static String text(OMElement parent, String name) {
        OMElement el = child(parent, name);
        return el == null ? null : el.getText();
    }

    private static int intValue(OMElement parent, String name) {
        String s = text(parent, name);
        return s == null ? 0 : Integer.parseInt(s.trim());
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

        static Importacion parse(OMElement el) {
            Importacion imp = new Importacion();
            imp.status = intValue(el, "status");
            imp.mensaje = text(el, "mensaje");
            imp.idTransaccion = text(el, "idTransaccion");
            List<ResultadoImportacion> list = new ArrayList<ResultadoImportacion>();
            for (Iterator it = el.getChildrenWithName(new QName(NS, "resultados")); it.hasNext();) {
                OMElement r = (OMElement) it.next();
                ResultadoImportacion res = new ResultadoImportacion();
                res.status = intValue(r, "status");
                res.noTicket = text(r, "noTicket");
                res.mensaje = text(r, "mensaje");
                list.add(res);
            }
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
