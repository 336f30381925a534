/*
 * Checks that CONFIG's pooled connections follow updateLocalDataSource to a new port and that a
 * split file is recorded in its own table. Each test starts in-memory HSQLDB servers on free
 * ports, points CONFIG at them, and in finally restores the port read beforehand and stops the
 * servers, because CONFIG's state is static.
 */
package s.f.erp.remote.client;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.sql.Connection;

import org.hsqldb.server.Server;
import org.junit.Test;

public class CONFIGTest {

    private static Server server(String db) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed so HSQLDB can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Server server = new Server();
        server.setLogWriter(null);
        server.setErrWriter(null);
        server.setSilent(true);
        // Database 0 gets the empty alias, so its URL ends in the port and a slash, as the asserts
        // expect.
        server.setDatabaseName(0, "");
        // mem: databases exist only inside the JVM, and distinct names keep each server's data
        // apart.
        server.setDatabasePath(0, "mem:" + db);
        server.setAddress("127.0.0.1");
        server.setPort(port);
        server.start();
        return server;
    }

    private static String pooledUrl() throws Exception {
        // The URL of the connection the pool hands out shows which server the pool is bound to;
        // the connection is released even if reading metadata fails.
        Connection conn = CONFIG.doConnection2(null);
        try {
            return conn.getMetaData().getURL();
        } finally {
            CONFIG.releaseDBConnection(conn);
        }
    }

    @Test
    public void newDatabasePortMovesThePool() throws Exception {
        Server old = server("anterior");
        Server moved = server("nuevo");
        // Read before any change so finally can point the pool back to it.
        int original = CONFIG.DB_PORT;
        try {
            CONFIG.updateLocalDataSource(old.getPort());
            assertEquals("jdbc:hsqldb:hsql://127.0.0.1:" + old.getPort() + "/", pooledUrl());

            CONFIG.updateLocalDataSource(moved.getPort());
            assertEquals("jdbc:hsqldb:hsql://127.0.0.1:" + moved.getPort() + "/", pooledUrl());
        } finally {
            CONFIG.updateLocalDataSource(original);
            old.stop();
            moved.stop();
        }
    }

    @Test
    public void unArchivoDivididoSeRegistraEnSuTabla() throws Exception {
        Server db = server("divididos");
        int original = CONFIG.DB_PORT;
        try {
            CONFIG.updateLocalDataSource(db.getPort());
            Connection conn = CONFIG.doConnection2(null);
            try {
                // Tables must exist on the fresh database before any record is written.
                CONFIG.createTablesIfNotExist(conn);
            } finally {
                CONFIG.releaseDBConnection(conn);
            }
            // With the last flag true the record is expected only among split files: the path maps
            // to 5 there, and the plain file list for "M" stays empty.
            CONFIG.updateOrInsertRecord("/entrada-split/a.txt", 5L, "M", true);

            assertEquals(java.util.Collections.singletonMap("/entrada-split/a.txt", 5L), CONFIG.getCurrentSplitFiles("M"));
            assertEquals(0, CONFIG.getCurrentFiles("M").size());
        } finally {
            CONFIG.updateLocalDataSource(original);
            db.stop();
        }
    }
}
