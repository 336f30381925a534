/*
 * Opens and closes JDBC connections through static methods. doConnection loads the driver class by
 * name and then asks DriverManager for a connection; the no-argument form reads the public static
 * fields when it is called, so code that reassigns them changes every later call. Failures come
 * back as SQLException with the original exception as cause. releaseDBConnection always returns
 * null and logs close errors instead of throwing them.
 */
package s.f.erp.utils.fs.watcher;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class ODBCHelper {

	public static String user = "postgres";
	public static String pass = "<password>";
	public static String driver = "org.postgresql.Driver";
	public static String url = "jdbc:postgresql://192.168.1.2/db_erp";
	public static String columns = null;
	static Logger log = Logger.getLogger( ODBCHelper.class );
	
    public static Connection doConnection() throws java.sql.SQLException {
        return doConnection(driver, url, user, pass);
    }

    /**
     * Connects with the given settings, so each caller can keep its own database.
     */
    public static Connection doConnection(String driver, String url, String user, String pass) throws java.sql.SQLException {
    	Connection conn = null;
		try {
			
	            // Loading the class by name lets the driver be set as a plain string.
	            Class.forName(driver);
	            conn = DriverManager.getConnection(url, user, pass);
	            return conn;
	            
        }catch (SQLException es){
        	throw new SQLException("Ocurrió un problema al conectarse a la base de datos" , es);
        }catch (java.lang.ClassNotFoundException e) {
        	throw new SQLException("No se pudo cargar el driver "+driver+" para la conexión a la base de datos" , e);
        }catch (java.lang.NullPointerException  jne){
        	// Class.forName throws NullPointerException when the driver name is null, so that case
        	// also comes back as an SQLException.
        	throw new SQLException("No fue posible establecer conexión con la base de datos. Error al usar el driver JDBC " , jne);
        }
    }
    
    public static Connection releaseDBConnection(Connection Sql) {
        try {
            // A null or already closed connection is returned as null without calling close.
            if ((Sql == null) || Sql.isClosed()) {
                return null;
            } else {
                Sql.close();
                // Returning null lets callers write conn = releaseDBConnection(conn) to drop their
                // reference.
                return null;
            }
        } catch (SQLException e) {
        	log.error("Unable to release connection: " + e.getMessage() );
            return null;
        }catch(Exception e){
        	log.error("error closing");
        	return null;
        }
    }

    public static void main (String [] args) throws Exception {
    	// Runs a sample query with the default settings and prints FOLIO for at most three rows.
    	String query = "SELECT FOLIO FROM cfdi_datos LIMIT 3";
    	Connection con = doConnection();
    	Statement st = con.createStatement();
    	ResultSet rs = st.executeQuery( query );
    	
    	while( rs.next() ){
    		System.out.println("folio = "+rs.getString("FOLIO"));
    	}
    	    	
    }
}
