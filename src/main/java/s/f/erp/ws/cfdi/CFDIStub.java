/*
 * Exposes four operations of the CFDI service, and all four take the same path. The caller fills a
 * request holder through setters, and the stub creates a root element named after the operation.
 * The holder's fill writes one child per field into that element. The inherited call then sends it
 * with the action urn: plus that name and passes the return element to the matching parse. The
 * parse methods build response objects straight from child elements, so a missing element leaves a
 * primitive field at 0 and an object field at null.
 */
package s.f.erp.ws.cfdi;

import java.rmi.RemoteException;
import java.util.List;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

import s.f.erp.ws.SoapStub;

/**
 * Cliente Axis2 del servicio web CFDI: importar, obtenerDatos, generarPDF y enviar.
 * <p>
 * Document/literal: cada operación envía el elemento {@code <operación>} del espacio de nombres {@link #NS} con un
 * hijo por campo y recibe {@code <operación>Response} con un hijo {@code return}. Un campo null no se envía; los
 * arreglos repiten el elemento; los archivos viajan en base64 dentro del elemento.
 */
public class CFDIStub extends SoapStub {

    /**
     * Used with prefix cfdi for request elements and for every lookup in the parse methods; a
     * return in another namespace is not found and the call fails with AxisFault.
     */
    public static final String NS = "urn:sf-erp:ws:cfdi";

    public CFDIStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint, "CFDI", NS, "CFDI");
    }

    /**
     * Passes a null configuration context through the base constructor to the ServiceClient.
     */
    public CFDIStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    /**
     * The argument must be non-null. A SOAP fault or a missing return is thrown as AxisFault,
     * which is a RemoteException.
     */
    public ImportarResponse importar(Importar importar) throws RemoteException {
        ImportarResponse response = new ImportarResponse();
        response._return = call(importar.fill(payload("importar")), RespuestaCreacion::parse);
        return response;
    }

    public ObtenerDatosResponse obtenerDatos(ObtenerDatos obtenerDatos) throws RemoteException {
        ObtenerDatosResponse response = new ObtenerDatosResponse();
        response._return = call(obtenerDatos.fill(payload("obtenerDatos")), RespuestaCFDI::parse);
        return response;
    }

    public GenerarPDFResponse generarPDF(GenerarPDF generarPDF) throws RemoteException {
        GenerarPDFResponse response = new GenerarPDFResponse();
        response._return = call(generarPDF.fill(payload("generarPDF")), RespuestaPDF::parse);
        return response;
    }

    public EnviarResponse enviar(Enviar enviar) throws RemoteException {
        EnviarResponse response = new EnviarResponse();
        response._return = call(enviar.fill(payload("enviar")), RespuestaEnvio::parse);
        return response;
    }

    // <editor-fold defaultstate="collapsed" desc="SOAP">
    private OMElement payload(String operation) {
        // Builds a root element with no parent; the base call attaches it to the body and uses its
        // local name, so importar is sent with the action urn:importar.
        OMFactory f = factory();
        return f.createOMElement(operation, f.createOMNamespace(NS, "cfdi"));
    }
    // </editor-fold>

    public static class Importar {

        private String usuario;
        private String password;
        private boolean zip;
        private DataHandler archivoConector;

        public void setUsuario(String usuario) {
            this.usuario = usuario;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setZip(boolean zip) {
            this.zip = zip;
        }

        public void setArchivoConector(DataHandler archivoConector) {
            this.archivoConector = archivoConector;
        }

        /**
         * These calls, not the field order, fix the child order: archivoConector goes before zip.
         * zip is always sent as true or false, while a null usuario, password or file is left out.
         * The file is written as inline base64.
         */
        OMElement fill(OMElement el) {
            add(el, "usuario", usuario);
            add(el, "password", password);
            add(el, "archivoConector", archivoConector);
            add(el, "zip", zip);
            return el;
        }
    }

    public static class ImportarResponse {

        private RespuestaCreacion _return;

        public RespuestaCreacion get_return() {
            return _return;
        }
    }

    public static class RespuestaCreacion {

        private int estatus;
        private String mensaje;
        private ResultadoCreacion[] resultadosCreacion;

        public int getEstatus() {
            return estatus;
        }

        public String getMensaje() {
            return mensaje;
        }

        public ResultadoCreacion[] getResultadosCreacion() {
            return resultadosCreacion;
        }

        /**
         * estatus is 0 when absent. resultadosCreacion stays null when there is no such child;
         * otherwise the array holds one entry per child, in document order.
         */
        static RespuestaCreacion parse(OMElement el) {
            RespuestaCreacion r = new RespuestaCreacion();
            r.estatus = intValue(el, NS, "estatus");
            r.mensaje = text(el, NS, "mensaje");
            List<OMElement> list = children(el, NS, "resultadosCreacion");
            if (!list.isEmpty()) {
                r.resultadosCreacion = new ResultadoCreacion[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    r.resultadosCreacion[i] = ResultadoCreacion.parse(list.get(i));
                }
            }
            return r;
        }
    }

    public static class ResultadoCreacion {

        private int estatus;
        private String mensaje;
        private long folio;
        private String serie;
        private int operacion;
        private String uuid;
        private String email;

        public int getEstatus() {
            return estatus;
        }

        public String getMensaje() {
            return mensaje;
        }

        public long getFolio() {
            return folio;
        }

        public String getSerie() {
            return serie;
        }

        public int getOperacion() {
            return operacion;
        }

        public String getUuid() {
            return uuid;
        }

        public String getEmail() {
            return email;
        }

        static ResultadoCreacion parse(OMElement el) {
            ResultadoCreacion r = new ResultadoCreacion();
            r.estatus = intValue(el, NS, "estatus");
            r.mensaje = text(el, NS, "mensaje");
            // folio is trimmed and read as a long; a missing element gives 0, and text that is not
            // a number makes Long.parseLong throw.
            r.folio = longValue(el, NS, "folio");
            r.serie = text(el, NS, "serie");
            r.operacion = intValue(el, NS, "operacion");
            r.uuid = text(el, NS, "uuid");
            r.email = text(el, NS, "email");
            return r;
        }
    }

    public static class ObtenerDatos {

        private String usuario;
        private String password;
        private String uuid;
        private long folio;
        private String serie;

        public void setUsuario(String usuario) {
            this.usuario = usuario;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setFolio(long folio) {
            this.folio = folio;
        }

        public void setSerie(String serie) {
            this.serie = serie;
        }

        /**
         * folio is a primitive and always goes out, so an unset folio is sent as 0 next to uuid
         * and serie.
         */
        OMElement fill(OMElement el) {
            add(el, "usuario", usuario);
            add(el, "password", password);
            add(el, "uuid", uuid);
            add(el, "folio", folio);
            add(el, "serie", serie);
            return el;
        }
    }

    public static class ObtenerDatosResponse {

        private RespuestaCFDI _return;

        public RespuestaCFDI get_return() {
            return _return;
        }
    }

    public static class RespuestaCFDI {

        private int estatus;
        private String mensaje;
        private CFDI[] comprobantes;

        public int getEstatus() {
            return estatus;
        }

        public String getMensaje() {
            return mensaje;
        }

        public CFDI[] getComprobantes() {
            return comprobantes;
        }

        static RespuestaCFDI parse(OMElement el) {
            RespuestaCFDI r = new RespuestaCFDI();
            r.estatus = intValue(el, NS, "estatus");
            r.mensaje = text(el, NS, "mensaje");
            List<OMElement> list = children(el, NS, "comprobantes");
            if (!list.isEmpty()) {
                r.comprobantes = new CFDI[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    r.comprobantes[i] = CFDI.parse(list.get(i));
                }
            }
            return r;
        }
    }

    public static class CFDI {

        private DataHandler xml;
        private CampoDinamico[] campoDinamico;

        public DataHandler getXml() {
            return xml;
        }

        public CampoDinamico[] getCampoDinamico() {
            return campoDinamico;
        }

        /**
         * xml is base64-decoded into memory and is null when the element is absent.
         */
        static CFDI parse(OMElement el) {
            CFDI c = new CFDI();
            c.xml = binary(el, NS, "xml");
            // Each campoDinamico child yields a campo and valor pair, either of which may be null;
            // with no such children the array stays null.
            List<OMElement> list = children(el, NS, "campoDinamico");
            if (!list.isEmpty()) {
                c.campoDinamico = new CampoDinamico[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    CampoDinamico cd = new CampoDinamico();
                    cd.campo = text(list.get(i), NS, "campo");
                    cd.valor = text(list.get(i), NS, "valor");
                    c.campoDinamico[i] = cd;
                }
            }
            return c;
        }
    }

    public static class CampoDinamico {

        private String campo;
        private String valor;

        public String getCampo() {
            return campo;
        }

        public String getValor() {
            return valor;
        }
    }

    public static class GenerarPDF {

        private String usuario;
        private String password;
        private long diseno;
        private String uuid;
        private long folio;
        private String serie;

        public void setUsuario(String usuario) {
            this.usuario = usuario;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setDiseno(long diseno) {
            this.diseno = diseno;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setFolio(long folio) {
            this.folio = folio;
        }

        public void setSerie(String serie) {
            this.serie = serie;
        }

        /**
         * diseno and folio are primitives and always sent, so each goes out as 0 when it was never
         * set.
         */
        OMElement fill(OMElement el) {
            add(el, "usuario", usuario);
            add(el, "password", password);
            add(el, "diseno", diseno);
            add(el, "uuid", uuid);
            add(el, "folio", folio);
            add(el, "serie", serie);
            return el;
        }
    }

    public static class GenerarPDFResponse {

        private RespuestaPDF _return;

        public RespuestaPDF get_return() {
            return _return;
        }
    }

    public static class RespuestaPDF {

        private int estatus;
        private String mensaje;
        private String nombre;
        private DataHandler pdf;

        public int getEstatus() {
            return estatus;
        }

        public String getMensaje() {
            return mensaje;
        }

        public String getNombre() {
            return nombre;
        }

        public DataHandler getPdf() {
            return pdf;
        }

        static RespuestaPDF parse(OMElement el) {
            RespuestaPDF r = new RespuestaPDF();
            r.estatus = intValue(el, NS, "estatus");
            r.mensaje = text(el, NS, "mensaje");
            r.nombre = text(el, NS, "nombre");
            // The PDF bytes are decoded whole into memory; a missing pdf element gives null.
            r.pdf = binary(el, NS, "pdf");
            return r;
        }
    }

    public static class Envio {

        private String[] destinatarios;
        private long disenoPDF;
        /**
         * Boxed so that folio is left out when setFolio was never called, unlike disenoPDF, which
         * is always sent.
         */
        private Long folio;
        private String serie;
        private String uuid;

        public void setDestinatarios(String[] destinatarios) {
            this.destinatarios = destinatarios;
        }

        public void setDisenoPDF(long disenoPDF) {
            this.disenoPDF = disenoPDF;
        }

        public void setFolio(long folio) {
            this.folio = folio;
        }

        public void setSerie(String serie) {
            this.serie = serie;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        /**
         * Appends one envios element in the parent's namespace. Each non-null recipient becomes
         * its own destinatarios child, so three recipients give three destinatarios inside this
         * envios. A null array gives none.
         */
        void addTo(OMElement parent) {
            OMElement el = parent.getOMFactory().createOMElement("envios", parent.getNamespace(), parent);
            for (int i = 0; destinatarios != null && i < destinatarios.length; i++) {
                add(el, "destinatarios", destinatarios[i]);
            }
            add(el, "disenoPDF", disenoPDF);
            add(el, "folio", folio);
            add(el, "serie", serie);
            add(el, "uuid", uuid);
        }
    }

    public static class Enviar {

        private String usuario;
        private String password;
        private Envio[] envios;
        private long disenoMail;
        private String asunto;
        private String mensajePersonalizado;
        private boolean zip;

        public void setUsuario(String usuario) {
            this.usuario = usuario;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setEnvios(Envio[] envios) {
            this.envios = envios;
        }

        public void setDisenoMail(long disenoMail) {
            this.disenoMail = disenoMail;
        }

        public void setAsunto(String asunto) {
            this.asunto = asunto;
        }

        public void setMensajePersonalizado(String mensajePersonalizado) {
            this.mensajePersonalizado = mensajePersonalizado;
        }

        public void setZip(boolean zip) {
            this.zip = zip;
        }

        OMElement fill(OMElement el) {
            add(el, "usuario", usuario);
            add(el, "password", password);
            // The envios are written after password and before disenoMail, one element per
            // non-null entry; null entries and a null array are skipped.
            for (int i = 0; envios != null && i < envios.length; i++) {
                if (envios[i] != null) {
                    envios[i].addTo(el);
                }
            }
            // disenoMail and zip are primitives and always sent, even at their defaults of 0 and
            // false.
            add(el, "disenoMail", disenoMail);
            add(el, "asunto", asunto);
            add(el, "mensajePersonalizado", mensajePersonalizado);
            add(el, "zip", zip);
            return el;
        }
    }

    public static class EnviarResponse {

        private RespuestaEnvio _return;

        public RespuestaEnvio get_return() {
            return _return;
        }
    }

    public static class RespuestaEnvio {

        private int estatus;
        private String mensaje;

        public int getEstatus() {
            return estatus;
        }

        public String getMensaje() {
            return mensaje;
        }

        /**
         * Only estatus and mensaje are read; any other children of return are ignored.
         */
        static RespuestaEnvio parse(OMElement el) {
            RespuestaEnvio r = new RespuestaEnvio();
            r.estatus = intValue(el, NS, "estatus");
            r.mensaje = text(el, NS, "mensaje");
            return r;
        }
    }
}
