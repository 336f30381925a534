package s.f.erp.ws.timbrado;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.util.base64.Base64Utils;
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
 * Cliente Axis2 del servicio web de Timbrado (timbrar).
 * <p>
 * Document/literal: envía {@code <timbrar>} del espacio de nombres {@link #NS} con usuario, password, zip y cfdi
 * (base64) y recibe {@code <timbrarResponse><return>} con status, mensaje y un {@code resultados} por comprobante.
 */
public class TimbradoStub extends Stub {

    public static final String NS = "urn:sf-erp:ws:timbrado";
    private static int counter = 0;

    public TimbradoStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        _service = new AxisService("Timbrado" + nextId());
        addAnonymousOperations();
        _serviceClient = new ServiceClient(configurationContext, _service);
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
    }

    public TimbradoStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    private static synchronized int nextId() {
        return ++counter;
    }

    public TimbrarResponse timbrar(Timbrar timbrar) throws RemoteException {
        MessageContext out = new MessageContext();
        try {
            OMFactory f = getFactory(_serviceClient.getOptions().getSoapVersionURI());
            OMElement payload = f.createOMElement("timbrar", f.createOMNamespace(NS, "tim"));
            add(payload, "usuario", timbrar.usuario);
            add(payload, "password", timbrar.password);
            add(payload, "zip", timbrar.zip);
            add(payload, "cfdi", timbrar.cfdi);
            MessageContext in = invoke(out, payload);
            OMElement response = in.getEnvelope().getBody().getFirstElement();
            OMElement ret = response == null ? null : child(response, "return");
            if (ret == null) {
                throw new AxisFault("Respuesta sin elemento 'return' del servicio de Timbrado");
            }
            TimbrarResponse r = new TimbrarResponse();
            r._return = CFDICertificacion.parse(ret);
            return r;
        } finally {
            if (out.getTransportOut() != null) {
                out.getTransportOut().getSender().cleanup(out);
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="SOAP">
    /**
     * Sends the payload in the outgoing message context and returns the incoming one, its envelope fully read.
     * A SOAP fault is thrown as AxisFault.
     */
    private MessageContext invoke(MessageContext out, OMElement payload) throws AxisFault {
        OperationClient client = _serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
        client.getOptions().setAction("urn:" + payload.getLocalName());
        SOAPFactory factory = getFactory(client.getOptions().getSoapVersionURI());
        SOAPEnvelope env = factory.getDefaultEnvelope();
        env.getBody().addChild(payload);
        // The connection is released by timbrar() once the answer has been read, not by the transport before.
        out.setProperty(HTTPConstants.AUTO_RELEASE_CONNECTION, Boolean.FALSE);
        out.setEnvelope(env);
        client.addMessageContext(out);
        client.execute(true);
        MessageContext in = client.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
        in.getEnvelope().build();
        return in;
    }

    private static void add(OMElement parent, String name, Object value) {
        if (value == null) {
            return;
        }
        OMFactory f = parent.getOMFactory();
        OMElement el = f.createOMElement(name, parent.getNamespace(), parent);
        if (value instanceof DataHandler) {
            el.addChild(f.createOMText((DataHandler) value, false));
        } else {
            el.setText(String.valueOf(value));
        }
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

    /**
     * The bytes are held in memory, so the stream of the DataHandler supports mark/reset.
     */
    private static DataHandler binary(OMElement parent, String name) {
        String s = text(parent, name);
        return s == null ? null : new DataHandler(new ByteArrayDataSource(Base64Utils.decode(s)));
    }
    // </editor-fold>

    public static class Timbrar {

        private String usuario;
        private String password;
        private boolean zip;
        private DataHandler cfdi;

        public void setUsuario(String usuario) {
            this.usuario = usuario;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setZip(boolean zip) {
            this.zip = zip;
        }

        public void setCfdi(DataHandler cfdi) {
            this.cfdi = cfdi;
        }
    }

    public static class TimbrarResponse {

        private CFDICertificacion _return;

        public CFDICertificacion get_return() {
            return _return;
        }
    }

    public static class CFDICertificacion {

        private int status;
        private String mensaje;
        private CFDIResultadoCertificacion[] resultados;

        public int getStatus() {
            return status;
        }

        public String getMensaje() {
            return mensaje;
        }

        public CFDIResultadoCertificacion[] getResultados() {
            return resultados;
        }

        static CFDICertificacion parse(OMElement el) {
            CFDICertificacion c = new CFDICertificacion();
            c.status = intValue(el, "status");
            c.mensaje = text(el, "mensaje");
            List<CFDIResultadoCertificacion> list = new ArrayList<CFDIResultadoCertificacion>();
            for (Iterator it = el.getChildrenWithName(new QName(NS, "resultados")); it.hasNext();) {
                OMElement r = (OMElement) it.next();
                CFDIResultadoCertificacion res = new CFDIResultadoCertificacion();
                res.status = intValue(r, "status");
                res.mensaje = text(r, "mensaje");
                res.uuid = text(r, "uuid");
                res.cfdiTimbrado = binary(r, "cfdiTimbrado");
                res.qrCode = binary(r, "qrCode");
                list.add(res);
            }
            c.resultados = list.isEmpty() ? null : list.toArray(new CFDIResultadoCertificacion[list.size()]);
            return c;
        }
    }

    public static class CFDIResultadoCertificacion {

        private int status;
        private String mensaje;
        private String uuid;
        private DataHandler cfdiTimbrado;
        private DataHandler qrCode;

        public int getStatus() {
            return status;
        }

        public String getMensaje() {
            return mensaje;
        }

        public String getUuid() {
            return uuid;
        }

        public DataHandler getCfdiTimbrado() {
            return cfdiTimbrado;
        }

        public DataHandler getQrCode() {
            return qrCode;
        }
    }
}
