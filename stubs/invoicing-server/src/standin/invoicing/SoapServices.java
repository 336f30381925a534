/*
 * STAND-IN for the SOAP layer of the invoicing provider's servers (see InvoicingServer): reads the requests the
 * program's clients send and writes the answers Facturacion gives, in the same wire format as the clients:
 *   CFDI (urn:sf-erp:ws:cfdi), Timbrado (urn:sf-erp:ws:timbrado), AutoFactura (urn:sf-erp:ws:autofactura):
 *     document/literal, <op> with one child per field → <opResponse><return>, binary fields in base64;
 *     AutoFactura takes the user and password from the headers <clientId> and <password>.
 *   WSSerieFactura (urn:sf-erp:crm:series), WSReporteDiseno (urn:sf-erp:crm:reportes): Axis 1 rpc/encoded, the
 *     answer an apachesoap:Map.
 */
package standin.invoicing;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPHeaderBlock;

class SoapServices {

    static final String NS_CFDI = "urn:sf-erp:ws:cfdi";
    static final String NS_TIMBRADO = "urn:sf-erp:ws:timbrado";
    static final String NS_AUTOFACTURA = "urn:sf-erp:ws:autofactura";
    static final String NS_SERIES = "urn:sf-erp:crm:series";
    static final String NS_REPORTES = "urn:sf-erp:crm:reportes";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String SOAPENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String APACHESOAP = "http://xml.apache.org/xml-soap";

    /** An error answered as a SOAP fault. */
    static class Fault extends Exception {

        Fault(String msg) {
            super(msg);
        }
    }

    private final Facturacion fac;

    SoapServices(Facturacion fac) {
        this.fac = fac;
    }

    byte[] answer(String path, SOAPEnvelope env, OMElement op) throws Exception {
        if (op == null) {
            throw new Fault("El cuerpo SOAP está vacío");
        }
        String ns = op.getNamespace() == null ? "" : op.getNamespace().getNamespaceURI();
        String name = op.getLocalName();
        SOAPFactory f = OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope out = f.getDefaultEnvelope();
        if (NS_CFDI.equals(ns) && path.endsWith("/ws/services/CFDI")) {
            OMElement ret = ret(f, out, NS_CFDI, name);
            if ("importar".equals(name)) {
                Facturacion.Creacion c = fac.importar(text(op, "usuario"), text(op, "password"), binary(op, "archivoConector"),
                        "true".equals(text(op, "zip")));
                status(ret, "estatus", c);
                for (Facturacion.Resultado r : c.resultados) {
                    OMElement el = node(ret, "resultadosCreacion");
                    status(el, "estatus", r);
                    add(el, "folio", Long.toString(r.folio));
                    add(el, "serie", r.serie);
                    add(el, "operacion", Integer.toString(r.operacion));
                    add(el, "uuid", r.uuid);
                    add(el, "email", r.email);
                }
            } else if ("obtenerDatos".equals(name)) {
                Facturacion.Datos d = fac.obtenerDatos(text(op, "usuario"), text(op, "password"), text(op, "uuid"),
                        longValue(op, "folio"), text(op, "serie"));
                status(ret, "estatus", d);
                if (d.xml != null) {
                    OMElement cfdi = node(ret, "comprobantes");
                    add(cfdi, "xml", Base64.getEncoder().encodeToString(d.xml));
                    for (Map.Entry<String, String> e : d.campos.entrySet()) {
                        OMElement campo = node(cfdi, "campoDinamico");
                        add(campo, "campo", e.getKey());
                        add(campo, "valor", e.getValue());
                    }
                }
            } else if ("generarPDF".equals(name)) {
                Long diseno = longValue(op, "diseno");
                Facturacion.Pdf p = fac.generarPdf(text(op, "usuario"), text(op, "password"), diseno == null ? 0 : diseno,
                        text(op, "uuid"), longValue(op, "folio"), text(op, "serie"));
                status(ret, "estatus", p);
                add(ret, "nombre", p.nombre);
                add(ret, "pdf", p.pdf == null ? null : Base64.getEncoder().encodeToString(p.pdf));
            } else if ("enviar".equals(name)) {
                List<Facturacion.Envio> envios = new ArrayList<Facturacion.Envio>();
                for (OMElement el : children(op, "envios")) {
                    Facturacion.Envio e = new Facturacion.Envio();
                    for (OMElement d : children(el, "destinatarios")) {
                        e.destinatarios.add(d.getText());
                    }
                    Long diseno = longValue(el, "disenoPDF");
                    e.disenoPDF = diseno == null ? 0 : diseno;
                    e.folio = longValue(el, "folio");
                    e.serie = text(el, "serie");
                    e.uuid = text(el, "uuid");
                    envios.add(e);
                }
                Long disenoMail = longValue(op, "disenoMail");
                Facturacion.Respuesta r = fac.enviar(text(op, "usuario"), text(op, "password"), envios,
                        disenoMail == null ? 0 : disenoMail, text(op, "asunto"), text(op, "mensajePersonalizado"),
                        "true".equals(text(op, "zip")));
                status(ret, "estatus", r);
            } else {
                throw new Fault("Operación desconocida del servicio CFDI: " + name);
            }
        } else if (NS_TIMBRADO.equals(ns) && "timbrar".equals(name) && path.endsWith("/ws/services/Timbrado")) {
            OMElement ret = ret(f, out, NS_TIMBRADO, name);
            Facturacion.Certificacion c = fac.timbrar(text(op, "usuario"), text(op, "password"), binary(op, "cfdi"),
                    "true".equals(text(op, "zip")));
            status(ret, "status", c);
            for (Facturacion.Timbre t : c.resultados) {
                OMElement el = node(ret, "resultados");
                status(el, "status", t);
                add(el, "uuid", t.uuid);
                add(el, "cfdiTimbrado", t.cfdi == null ? null : Base64.getEncoder().encodeToString(t.cfdi));
                add(el, "qrCode", t.qr == null ? null : Base64.getEncoder().encodeToString(t.qr));
            }
        } else if (NS_AUTOFACTURA.equals(ns) && "importar".equals(name) && path.endsWith("/autofactura/ws/AutoFactura")) {
            OMElement ret = ret(f, out, NS_AUTOFACTURA, name);
            String user = null;
            String pass = null;
            if (env.getHeader() != null) {
                for (Iterator it = env.getHeader().examineAllHeaderBlocks(); it.hasNext();) {
                    SOAPHeaderBlock h = (SOAPHeaderBlock) it.next();
                    if ("clientId".equals(h.getLocalName())) {
                        user = h.getText();
                    } else if ("password".equals(h.getLocalName())) {
                        pass = h.getText();
                    }
                    h.setProcessed();
                }
            }
            byte[] file = binary(op, "file");
            Facturacion.Importacion imp = fac.importarTickets(user, pass, file == null ? new byte[0] : file);
            status(ret, "status", imp);
            add(ret, "idTransaccion", imp.idTransaccion);
            for (Facturacion.Ticket t : imp.resultados) {
                OMElement el = node(ret, "resultados");
                add(el, "status", Integer.toString(t.estatus));
                add(el, "noTicket", t.noTicket);
                add(el, "mensaje", t.mensaje);
            }
        } else if (NS_SERIES.equals(ns) && "buscaActivas".equals(name) && path.endsWith("/crm/ws/WSSerieFactura")) {
            OMElement map = rpcReturn(f, out, ns, name);
            if (!fac.autenticado(rpcArg(op, "usuario"), rpcArg(op, "password"))) {
                mapItem(map, "ERROR", "Usuario o contraseña no válidos");
            } else {
                List<String> series = fac.seriesActivas();
                OMElement value = mapItem(map, "SERIES", null);
                value.addAttribute("type", "soapenc:Array", value.getOMFactory().createOMNamespace(XSI, "xsi"));
                value.addAttribute("arrayType", "xsd:string[" + series.size() + "]", value.getOMFactory().createOMNamespace(SOAPENC, "soapenc"));
                for (String s : series) {
                    typed(value, "item", "xsd:string", s);
                }
            }
        } else if (NS_REPORTES.equals(ns) && "buscaReportePorSeccion".equals(name) && path.endsWith("/crm/ws/WSReporteDiseno")) {
            OMElement map = rpcReturn(f, out, ns, name);
            String seccion = rpcArg(op, "ridSeccion");
            if (!fac.autenticado(rpcArg(op, "usuario"), rpcArg(op, "password"))) {
                mapItem(map, "ERROR", "Usuario o contraseña no válidos");
            } else if (seccion == null || !seccion.trim().matches("-?[0-9]+")) {
                mapItem(map, "ERROR", "Sección no válida: " + seccion);
            } else {
                OMElement value = mapItem(map, "DISENOS", null);
                value.addAttribute("type", "ns2:Map", value.getOMFactory().createOMNamespace(XSI, "xsi"));
                for (Map.Entry<Long, String> d : fac.disenos(Long.parseLong(seccion.trim())).entrySet()) {
                    OMElement item = value.getOMFactory().createOMElement("item", null, value);
                    typed(item, "key", "xsd:long", d.getKey().toString());
                    typed(item, "value", "xsd:string", d.getValue());
                }
            }
        } else {
            throw new Fault("No hay operación {" + ns + "}" + name + " en " + path);
        }
        return bytes(out);
    }

    static byte[] fault(String message) {
        try {
            SOAPFactory f = OMAbstractFactory.getSOAP11Factory();
            SOAPEnvelope env = f.getDefaultFaultEnvelope();
            SOAPFault fault = env.getBody().getFault();
            fault.getCode().setText(new QName(env.getNamespace().getNamespaceURI(), "Server", "soapenv"));
            fault.getReason().setText(message);
            return bytes(env);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(SOAPEnvelope env) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        env.serialize(out);
        return out.toByteArray();
    }

    // <editor-fold defaultstate="collapsed" desc="document/literal">
    private static OMElement ret(SOAPFactory f, SOAPEnvelope out, String ns, String operation) {
        OMNamespace n = f.createOMNamespace(ns, "ns");
        OMElement response = f.createOMElement(operation + "Response", n, out.getBody());
        return f.createOMElement("return", n, response);
    }

    private static void status(OMElement parent, String name, Facturacion.Respuesta r) {
        add(parent, name, Integer.toString(r.estatus));
        add(parent, "mensaje", r.mensaje);
    }

    /** Adds a child with text in the parent's namespace; null text adds nothing. */
    private static void add(OMElement parent, String name, String text) {
        if (text != null) {
            node(parent, name).setText(text);
        }
    }

    private static OMElement node(OMElement parent, String name) {
        return parent.getOMFactory().createOMElement(name, parent.getNamespace(), parent);
    }

    private static List<OMElement> children(OMElement parent, String name) {
        List<OMElement> list = new ArrayList<OMElement>();
        for (Iterator it = parent.getChildElements(); it.hasNext();) {
            OMElement el = (OMElement) it.next();
            if (name.equals(el.getLocalName())) {
                list.add(el);
            }
        }
        return list;
    }

    private static String text(OMElement parent, String name) {
        List<OMElement> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0).getText();
    }

    private static Long longValue(OMElement parent, String name) throws Fault {
        String s = text(parent, name);
        try {
            return s == null || s.trim().isEmpty() ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            throw new Fault("El campo " + name + " no es un número: " + s);
        }
    }

    /** Base64 content, inline or as an MTOM attachment (Axiom gives both as text). */
    private static byte[] binary(OMElement parent, String name) throws Fault {
        String s = text(parent, name);
        try {
            return s == null ? null : Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Fault("El campo " + name + " no está en base64");
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="rpc/encoded">
    private static OMElement rpcReturn(SOAPFactory f, SOAPEnvelope out, String ns, String operation) {
        out.declareNamespace(XSD, "xsd");
        out.declareNamespace(XSI, "xsi");
        out.declareNamespace(SOAPENC, "soapenc");
        OMElement response = f.createOMElement(operation + "Response", f.createOMNamespace(ns, "ns1"), out.getBody());
        response.addAttribute("encodingStyle", SOAPENC, out.getNamespace());
        OMElement ret = f.createOMElement(operation + "Return", null, response);
        ret.declareNamespace(APACHESOAP, "ns2");
        ret.addAttribute("type", "ns2:Map", f.createOMNamespace(XSI, "xsi"));
        return ret;
    }

    /** Adds an item of the map; a null value gives the empty value element for the caller to fill. */
    private static OMElement mapItem(OMElement map, String key, String value) {
        OMElement item = map.getOMFactory().createOMElement("item", null, map);
        typed(item, "key", "xsd:string", key);
        if (value != null) {
            return typed(item, "value", "xsd:string", value);
        }
        return map.getOMFactory().createOMElement("value", null, item);
    }

    private static OMElement typed(OMElement parent, String name, String type, String text) {
        OMElement el = parent.getOMFactory().createOMElement(name, null, parent);
        el.addAttribute("type", type, parent.getOMFactory().createOMNamespace(XSI, "xsi"));
        el.setText(text);
        return el;
    }

    /** An rpc argument by name, following an href to a multiRef when the client sent one. */
    private static String rpcArg(OMElement op, String name) {
        List<OMElement> list = children(op, name);
        if (list.isEmpty()) {
            return null;
        }
        OMElement el = list.get(0);
        String href = el.getAttributeValue(new QName("href"));
        if (href != null && href.startsWith("#")) {
            for (Iterator it = ((OMElement) op.getParent()).getChildElements(); it.hasNext();) {
                OMElement ref = (OMElement) it.next();
                if (href.substring(1).equals(ref.getAttributeValue(new QName("id")))) {
                    return ref.getText();
                }
            }
        }
        String nil = el.getAttributeValue(new QName(XSI, "nil"));
        return "true".equals(nil) ? null : el.getText();
    }
    // </editor-fold>
}
