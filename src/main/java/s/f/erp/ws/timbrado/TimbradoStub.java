/*
 * Sends one timbrar request to the Timbrado service and maps the answer. timbrar writes the fields
 * of a Timbrar holder as children of a timbrar element. The inherited call wraps that element in
 * an envelope with the action urn:timbrar and hands the return element to CFDICertificacion.parse.
 * parse builds the overall status and one CFDIResultadoCertificacion per resultados child.
 */
package s.f.erp.ws.timbrado;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

import s.f.erp.ws.SoapStub;

/**
 * Cliente Axis2 del servicio web de Timbrado (timbrar).
 * <p>
 * Document/literal: envía {@code <timbrar>} del espacio de nombres {@link #NS} con usuario, password, zip y cfdi
 * (base64) y recibe {@code <timbrarResponse><return>} con status, mensaje y un {@code resultados} por comprobante.
 */
public class TimbradoStub extends SoapStub {

    public static final String NS = "urn:sf-erp:ws:timbrado";

    public TimbradoStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        // The last argument completes the base class error text, which reads "Respuesta sin
        // elemento 'return' del servicio de Timbrado" when the answer has no return.
        super(configurationContext, targetEndpoint, "Timbrado", NS, "de Timbrado");
    }

    public TimbradoStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    /**
     * timbrar must be non-null, since its fields are read directly. usuario, password and cfdi are
     * left out when null, and zip is always sent as true or false. cfdi is written as inline
     * base64.
     */
    public TimbrarResponse timbrar(Timbrar timbrar) throws RemoteException {
        OMFactory f = factory();
        OMElement payload = f.createOMElement("timbrar", f.createOMNamespace(NS, "tim"));
        add(payload, "usuario", timbrar.usuario);
        add(payload, "password", timbrar.password);
        add(payload, "zip", timbrar.zip);
        add(payload, "cfdi", timbrar.cfdi);
        TimbrarResponse r = new TimbrarResponse();
        r._return = call(payload, CFDICertificacion::parse);
        return r;
    }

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

        /**
         * A missing status reads as 0 and a missing mensaje as null; status text that is not a
         * number makes Integer.parseInt throw.
         */
        static CFDICertificacion parse(OMElement el) {
            CFDICertificacion c = new CFDICertificacion();
            c.status = intValue(el, NS, "status");
            c.mensaje = text(el, NS, "mensaje");
            List<CFDIResultadoCertificacion> list = new ArrayList<CFDIResultadoCertificacion>();
            // Each resultados child, in document order, yields one result. uuid, cfdiTimbrado and
            // qrCode are null when their elements are absent, and both binaries are decoded whole
            // into memory.
            for (OMElement r : children(el, NS, "resultados")) {
                CFDIResultadoCertificacion res = new CFDIResultadoCertificacion();
                res.status = intValue(r, NS, "status");
                res.mensaje = text(r, NS, "mensaje");
                res.uuid = text(r, NS, "uuid");
                res.cfdiTimbrado = binary(r, NS, "cfdiTimbrado");
                res.qrCode = binary(r, NS, "qrCode");
                list.add(res);
            }
            // With no resultados children the array is null rather than empty, so getResultados
            // must be checked for null.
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
