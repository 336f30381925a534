package s.f.erp.remote.client;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.hsqldb.server.Server;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import standin.invoicing.Facturacion;
import standin.invoicing.InvoicingServer;

/**
 * Los servidores que levantan las pruebas de los servicios web: GreenMail como SMTP, el sustituto del servidor de
 * facturación (stubs/invoicing-server, en 127.0.0.1:80 y :443) y la base local del programa en un HSQLDB en proceso.
 */
public final class ServidoresDePrueba {

    private ServidoresDePrueba() {
    }

    /** SMTP de GreenMail en un puerto libre de 127.0.0.1, ya iniciado. */
    public static GreenMail smtp() {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        return smtp;
    }

    /** El servidor de facturación con las series A y B y un solo usuario; sus correos salen por el SMTP dado. */
    public static InvoicingServer facturacion(String usuario, String password, GreenMail smtp) throws Exception {
        InvoicingServer server = new InvoicingServer(new Facturacion(Arrays.asList("A", "B"),
                Collections.singletonMap(usuario, password), "AAA010101AAA", "Emisor de pruebas", "127.0.0.1",
                smtp.getSmtp().getPort(), "facturacion@invoicing.example"));
        server.start("127.0.0.1", 80, 443, new File("target/invoicing-standin"));
        return server;
    }

    /**
     * La base local del programa: un HSQLDB en proceso con la base en memoria dada, en un puerto libre; el programa
     * apunta a ella y sus tablas quedan creadas.
     */
    public static Server baseLocal(String memoria) throws Exception {
        Server hsql = new Server();
        hsql.setSilent(true);
        hsql.setLogWriter(null);
        hsql.setErrWriter(null);
        try (ServerSocket s = new ServerSocket(0)) {
            hsql.setPort(s.getLocalPort());
        }
        hsql.setDatabaseName(0, "");
        hsql.setDatabasePath(0, "mem:" + memoria);
        hsql.setAddress("127.0.0.1");
        hsql.start();
        CONFIG.updateLocalDataSource(hsql.getPort());
        CONFIG.createTablesIfNotExist(CONFIG.doConnection2(null));
        return hsql;
    }
}
