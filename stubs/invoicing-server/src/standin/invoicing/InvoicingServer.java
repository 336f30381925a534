/*
 * STAND-IN for the invoicing provider's servers, which can't be had here: the SOAP services the program calls
 * (CFDI: importar/obtenerDatos/generarPDF/enviar; Timbrado: timbrar; AutoFactura: importar) and the CRM services
 * of its config dialog (WSSerieFactura.buscaActivas, WSReporteDiseno.buscaReportePorSeccion).
 *
 * It answers from what it receives (see Facturacion): nothing is canned. The program's URLs stay as they are; the
 * host names are pointed here by the client JVM's settings:
 *   -Djdk.net.hosts.file=stubs/invoicing-server/hosts
 *   -Djavax.net.ssl.trustStore=<standin.dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Settings (system properties):
 *   standin.bind        address to listen on (127.0.0.1)
 *   standin.http.port   plain port of the testing URLs (80)
 *   standin.https.port  TLS port of the production URLs (443)
 *   standin.dir         where the self-signed key (server.p12) and the trust store for clients (truststore.p12,
 *                       password changeit) are kept; made on first start (target/invoicing-standin)
 *   standin.smtp.host / standin.smtp.port / standin.smtp.from   SMTP server that 'enviar' mails through
 *                       (127.0.0.1 / 25 / facturacion@invoicing.example); on this machine that is GreenMail
 *                       (com.icegreen:greenmail-standalone:2.1.13 from Maven Central), started first with
 *                       java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1
 *                            -Dgreenmail.auth.disabled -jar greenmail-standalone-2.1.13.jar
 *                       and given here as -Dstandin.smtp.port=3025
 *   standin.series      active series (A,B,F)
 *   standin.usuarios    accepted user:password pairs, comma separated; empty = any non-empty user and password
 *   standin.emisor.rfc / standin.emisor.nombre   issuer written in the invoices
 *
 * Start: java -cp target/test-classes:$(cat target/test.classpath) standin.invoicing.InvoicingServer
 */
package standin.invoicing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPModelBuilder;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class InvoicingServer {

    /** Host names the program's URLs use; the certificate names them all. */
    public static final String[] HOSTS = {"primary-host.example", "secondary-host.example",
        "testing.cfdi-provider.example", "testing.example", "testing.invoicing.example", "invoicing.example",
        "testing.autofactura.example", "autofactura.example", "testing.provider.example", "localhost"};
    static final char[] STORE_PASS = "changeit".toCharArray();

    private final Facturacion facturacion;
    private final SoapServices services;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    public InvoicingServer(Facturacion facturacion) {
        this.facturacion = facturacion;
        this.services = new SoapServices(facturacion);
    }

    public static void main(String[] args) throws Exception {
        InvoicingServer server = new InvoicingServer(Facturacion.fromSystemProperties());
        server.start(System.getProperty("standin.bind", "127.0.0.1"),
                Integer.getInteger("standin.http.port", 80), Integer.getInteger("standin.https.port", 443),
                new File(System.getProperty("standin.dir", "target/invoicing-standin")));
        System.out.println("Servidor de facturación (stand-in) escuchando; Ctrl-C para terminar.");
    }

    public Facturacion getFacturacion() {
        return facturacion;
    }

    /**
     * Starts both listeners. A port of 0 leaves that listener off.
     */
    public void start(String bind, int httpPort, int httpsPort, File dir) throws Exception {
        InetAddress address = InetAddress.getByName(bind);
        pool = Executors.newFixedThreadPool(8);
        if (httpPort > 0) {
            http = HttpServer.create(new InetSocketAddress(address, httpPort), 50);
            http.createContext("/", this::handle);
            http.setExecutor(pool);
            http.start();
            System.out.println("http://" + bind + ":" + httpPort);
        }
        if (httpsPort > 0) {
            https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir)));
            https.createContext("/", this::handle);
            https.setExecutor(pool);
            https.start();
            System.out.println("https://" + bind + ":" + httpsPort + " (trust store " + new File(dir, "truststore.p12") + ")");
        }
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        int code = 200;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer = ("Servidor de facturación (stand-in): " + ex.getRequestURI().getPath() + " espera POST SOAP\n").getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                ex.sendResponseHeaders(405, answer.length);
                ex.getResponseBody().write(answer);
                return;
            }
            byte[] body = IOUtils.toByteArray(ex.getRequestBody());
            SOAPEnvelope env = parse(body, ex.getRequestHeaders().getFirst("Content-Type"));
            OMElement op = env.getBody().getFirstElement();
            try {
                answer = services.answer(ex.getRequestURI().getPath(), env, op);
            } catch (SoapServices.Fault f) {
                code = 500;
                answer = SoapServices.fault(f.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = SoapServices.fault("Solicitud SOAP no válida: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            ex.sendResponseHeaders(code, answer.length);
            ex.getResponseBody().write(answer);
        } finally {
            ex.close();
        }
    }

    private static SOAPEnvelope parse(byte[] body, String contentType) {
        SOAPModelBuilder builder;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/related")) {
            builder = OMXMLBuilderFactory.createSOAPModelBuilder(new Attachments(new ByteArrayInputStream(body), contentType));
        } else {
            builder = OMXMLBuilderFactory.createSOAPModelBuilder(new ByteArrayInputStream(body), null);
        }
        SOAPEnvelope env = builder.getSOAPEnvelope();
        env.build();
        return env;
    }

    // <editor-fold defaultstate="collapsed" desc="TLS">
    /**
     * Loads the key kept in dir, or makes a self-signed one for every host name and writes it with the trust store
     * the clients are given.
     */
    static SSLContext sslContext(File dir) throws Exception {
        File serverStore = new File(dir, "server.p12");
        File trustStore = new File(dir, "truststore.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (serverStore.isFile() && trustStore.isFile()) {
            try (InputStream in = new FileInputStream(serverStore)) {
                ks.load(in, STORE_PASS);
            }
        } else {
            dir.mkdirs();
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048, new SecureRandom());
            KeyPair pair = gen.generateKeyPair();
            X500Name name = new X500Name("CN=invoicing-standin, O=stand-in");
            List<GeneralName> alt = new ArrayList<GeneralName>();
            for (String h : HOSTS) {
                alt.add(new GeneralName(GeneralName.dNSName, h));
            }
            alt.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                    new Date(now + 3650L * 86400000L), name, pair.getPublic());
            cb.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(alt.toArray(new GeneralName[0])));
            X509Certificate cert = new JcaX509CertificateConverter()
                    .getCertificate(cb.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            ks.load(null, null);
            ks.setKeyEntry("standin", pair.getPrivate(), STORE_PASS, new X509Certificate[]{cert});
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("invoicing-standin", cert);
            store(ks, serverStore);
            store(ts, trustStore);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void store(KeyStore ks, File f) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ks.store(bytes, STORE_PASS);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(bytes.toByteArray());
        }
    }
    // </editor-fold>
}
