package s.f.erp.ws;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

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
 * Base de los clientes Axis2 document/literal (CFDI, Timbrado, AutoFactura): envío de la petición, lectura del
 * {@code return} de la respuesta y los elementos de sus campos.
 */
public abstract class SoapStub extends Stub {

    private static int counter = 0;
    private final String namespace;
    private final String servicio;

    /**
     * @param name nombre del servicio Axis2 (se le agrega un número)
     * @param namespace espacio de nombres de los elementos de la respuesta
     * @param servicio cómo se nombra el servicio en el error de una respuesta sin {@code return}
     */
    protected SoapStub(ConfigurationContext configurationContext, String targetEndpoint, String name, String namespace,
            String servicio) throws AxisFault {
        this.namespace = namespace;
        this.servicio = servicio;
        _service = new AxisService(name + nextId());
        addAnonymousOperations();
        _serviceClient = new ServiceClient(configurationContext, _service);
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
    }

    private static synchronized int nextId() {
        return ++counter;
    }

    protected SOAPFactory factory() {
        return getFactory(_serviceClient.getOptions().getSoapVersionURI());
    }

    /**
     * Sends the payload in the body of a new envelope, with the action "urn:" + its name, and parses the
     * {@code return} of the answer.
     */
    protected <T> T call(OMElement payload, Function<OMElement, T> parse) throws AxisFault {
        SOAPEnvelope env = factory().getDefaultEnvelope();
        env.getBody().addChild(payload);
        return call(env, "urn:" + payload.getLocalName(), parse);
    }

    /**
     * Sends the envelope and parses the {@code return} of the answer; the connection is released afterwards.
     */
    protected <T> T call(SOAPEnvelope env, String action, Function<OMElement, T> parse) throws AxisFault {
        MessageContext out = new MessageContext();
        try {
            return parse.apply(returnOf(invoke(out, env, action)));
        } finally {
            release(out);
        }
    }

    /**
     * Sends the envelope in the outgoing message context and returns the incoming one, its envelope fully read.
     * A SOAP fault is thrown as AxisFault.
     */
    private MessageContext invoke(MessageContext out, SOAPEnvelope env, String action) throws AxisFault {
        OperationClient client = _serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
        client.getOptions().setAction(action);
        // The connection is released by release() once the answer has been read, not by the transport before.
        out.setProperty(HTTPConstants.AUTO_RELEASE_CONNECTION, Boolean.FALSE);
        out.setEnvelope(env);
        client.addMessageContext(out);
        client.execute(true);
        MessageContext in = client.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
        in.getEnvelope().build();
        return in;
    }

    private OMElement returnOf(MessageContext in) throws AxisFault {
        OMElement response = in.getEnvelope().getBody().getFirstElement();
        OMElement ret = response == null ? null : child(response, namespace, "return");
        if (ret == null) {
            throw new AxisFault("Respuesta sin elemento 'return' del servicio " + servicio);
        }
        return ret;
    }

    private static void release(MessageContext out) throws AxisFault {
        if (out.getTransportOut() != null) {
            out.getTransportOut().getSender().cleanup(out);
        }
    }

    /**
     * A child in the parent's namespace; a null value is not sent, a DataHandler goes as base64.
     */
    protected static void add(OMElement parent, String name, Object value) {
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

    protected static OMElement child(OMElement parent, String ns, String name) {
        return parent.getFirstChildWithName(new QName(ns, name));
    }

    protected static List<OMElement> children(OMElement parent, String ns, String name) {
        List<OMElement> list = new ArrayList<OMElement>();
        for (Iterator it = parent.getChildrenWithName(new QName(ns, name)); it.hasNext();) {
            list.add((OMElement) it.next());
        }
        return list;
    }

    protected static String text(OMElement parent, String ns, String name) {
        OMElement el = child(parent, ns, name);
        return el == null ? null : el.getText();
    }

    protected static int intValue(OMElement parent, String ns, String name) {
        String s = text(parent, ns, name);
        return s == null ? 0 : Integer.parseInt(s.trim());
    }

    protected static long longValue(OMElement parent, String ns, String name) {
        String s = text(parent, ns, name);
        return s == null ? 0L : Long.parseLong(s.trim());
    }

    /**
     * The bytes are held in memory, so the stream of the DataHandler supports mark/reset.
     */
    protected static DataHandler binary(OMElement parent, String ns, String name) {
        String s = text(parent, ns, name);
        return s == null ? null : new DataHandler(new ByteArrayDataSource(Base64Utils.decode(s)));
    }
}
