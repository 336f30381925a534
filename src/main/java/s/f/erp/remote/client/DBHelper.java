/*
 * Opens and closes JDBC connections obtained from a JNDI DataSource. makeDBConnection reuses a
 * connection that is still open or opens a new one, and releaseDBConnection closes it. Callers are
 * expected to pair the two calls and assign the null that releaseDBConnection returns back to
 * their variable. The instance fields describe a local HSQLDB server address built from the static
 * port.
 */
package s.f.erp.remote.client;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DBHelper {

    public static int dbPort = 9001;
    private static String[] basicDBArgs = null;
    public static boolean PORT_COMMAND_SET = false;
    String driver = "org.hsqldb.jdbcDriver";
    String dbUser = "sa";
    String dbPass = "";
    String dbHost = "127.0.0.1";
    String jdbc = "jdbc:hsqldb:hsql";
    String dbUrl = String.format("%s://%s:%s/", jdbc, dbHost, dbPort);
    private static Logger log = Logger.getLogger(DBHelper.class);

    /**
     * Returns the argument unchanged when it is open; otherwise it looks up java:test and opens a
     * fresh connection. Naming errors, SQL errors and any other exception all reach the caller as
     * SQLException with the original cause attached, so callers handle a single exception type.
     */
    public static Connection makeDBConnection(Connection Sql) throws SQLException {
        if (Sql == null || Sql.isClosed()) {
            String database = "test";
            try {
                DataSource ds = DBHelper.getDataSource(database);
                Connection _sql = ds.getConnection();
                return _sql;
            } catch (NamingException e) {
                log.error("Naming Exception trying to open a connection to java:" + database + ". " + e.getMessage());
                throw new SQLException(e.getMessage(), e);
            } catch (SQLException e) {
                throw new SQLException(e.getMessage(), e);
            } catch (Exception e) {
                log.error("Failed to connect to java:" + database + ". " + e.getMessage());
                throw new SQLException("Error inesperado al intentar conectarse a la base de datos", e);
            }
        }
        return Sql;
    }

    /**
     * Closes the connection only when it is non-null and open, logs any failure instead of
     * throwing, and always returns null, so the idiom conn = releaseDBConnection(conn) clears the
     * caller's reference.
     */
    public static Connection releaseDBConnection(Connection Sql) {
        try {
            if (Sql == null || Sql.isClosed()) { } else {
                Sql.close();
            }
        } catch (SQLException e) {
            log.error("Unable to release connection: " + e.getMessage());
        } catch (Exception e) {
            log.error("error closing");;
        }
        return null;
    }

    private static DataSource getDataSource(String jndiURL) throws NamingException {
        InitialContext ctx = new InitialContext();
        // The name passed in is prefixed with java:, so the argument test is looked up as
        // java:test.
        DataSource ds = (DataSource) ctx.lookup("java:" + jndiURL);
        return ds;
    }
}
