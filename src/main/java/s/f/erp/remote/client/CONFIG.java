/*
 * Keeps process-wide settings and static helpers for a local HSQLDB database that the client
 * reaches over TCP through one shared Apache Commons DBCP pool. The pool is built lazily by
 * doConnection2 from DB_PORT and fixed loopback credentials. Each helper that calls doConnection2
 * hands the connection back through releaseDBConnection in a finally block. createTablesIfNotExist
 * creates or migrates four tables that track, per monitor, file paths with timestamps, content
 * hashes, send status, downloaded file names and watched hashes. The class also resolves an
 * OS-dependent home directory, from which the config, processed, log and database paths are
 * derived and cached. Insert, update and key-based delete methods synchronize on the class
 * monitor, while the purge methods and most reads do not.
 */
package s.f.erp.remote.client;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.hsqldb.server.Server;

import s.f.erp.remote.client.utils.ERPClientUtils;

public abstract class CONFIG {

    /**
     * Only the Timbrado and AutoFactura services have both a production and a testing constant;
     * the CFDI service has a testing one only.
     */
    public static final String WS_TIMBRADO_PROD = "https://cfdi-provider.example/ws/services/Timbrado";
    public static final String WS_TIMBRADO_TESTING = "http://testing.cfdi-provider.example/ws/services/Timbrado";
    public static final String WS_CFDI_TESTING = "http://testing.cfdi-provider.example/ws/services/CFDI";
    public static final String WS_AUTOFACTURA_TESTING = "http://testing.cfdi-provider.example/autofactura/ws/AutoFactura";
    public static final String WS_AUTOFACTURA_PROD = "https://cfdi-provider.example/autofactura/ws/AutoFactura";
    public static boolean CONSOLE_MODE = false;
    private static final String CONFIG_FILE_NAME = "config.xml";
    private static final String DEFAULT_PROCESSED_DIR = "procesados";
    /**
     * Each of these files is null until its getter or a setter resolves it, and it is cached from
     * then on.
     */
    private static File configFile = null;
    private static File appHomeDir = null;
    private static File processedDir = null;
    //database
    public static int DB_PORT = 9001;
    /**
     * Connection settings for the pool; the client always connects over loopback, and only the
     * port varies.
     */
    private static String driver = "org.hsqldb.jdbcDriver";
    private static String dbUser = "sa";
    private static String dbPass = "";
    private static final String dbHost = "127.0.0.1";
    private static final String jdbc = "jdbc:hsqldb:hsql";
    /**
     * Shared connection pool: null until the first doConnection2 call, and reset to null by
     * updateLocalDataSource so that the next call rebuilds it.
     */
    private static BasicDataSource ds = null;
    public static boolean PORT_COMMAND_SET = false;
    private static String[] basicDBArgs = null;
    public static boolean isProxySet = false;
    //Logs files
    public static final String ERPCLIENT_LOGGER_NAME = "ERPClientLog";
    public static final String ERPCLIENT_CORRECT_LOGGER_NAME = "ERPClientLogCorrect";
    /**
     * log4j PatternLayout strings; BASIC_PATTERN writes only the date and the message, and
     * DEBUG_PATTERN adds the level and the logging category and line.
     */
    public static final String BASIC_PATTERN = "%d - %m%n";
    /**
     * Relative path with a log subfolder, resolved against the app home directory or against the
     * folder given to setLogsPath.
     */
    private static final String LOG_FILE_NAME = "log/sf-erp-client.log";
    public static final String LOG_CORRECT_FILE_NAME = "log/sf-erp-client-correct.log";
    private static File logFile = null;
    private static File logCorrectFile = null;
    private static Logger cLogger = Logger.getLogger(CONFIG.class);
    public static final String CONSOLE_LOGGER = "CONSOLE";
    public static final String ERPCLIENT_LOGGER = "ERPClientLog";
    public static final String DEBUG_PATTERN = "%d [%-5p] (%c:%L) [%tthread] - %m%n";
    public static final String URL_MANUAL = "http://cfdi-provider.example/sfic/capitulos/emision/SFERPClient.jsp";
    /**
     * Both calendars are fixed when the class loads: they hold the load day's date at 00:00:00 and
     * at 00:15:00 in the default time zone, and they never move on to later days. MILLISECOND is
     * not reset, so it keeps the value from load time.
     */
    public static final Calendar midNight;

    public static final Calendar midNightOffset;

    static {
    	midNight = new GregorianCalendar();

    	midNight.set(Calendar.HOUR_OF_DAY, 0);
    	midNight.set(Calendar.MINUTE, 0);
    	midNight.set(Calendar.SECOND, 0);

    	midNightOffset = new GregorianCalendar();
    	midNightOffset.set(Calendar.HOUR_OF_DAY, 0);
    	midNightOffset.set(Calendar.MINUTE, 15);
    	midNightOffset.set(Calendar.SECOND, 0);
    }

    public static Integer axisConnectionTimeout = 60000; //60 Segundos
	public static Long maxFileSizeMb = new Long(1);
	public static Long kilobyte = new Long(1024);


    /**
     * Closing and nulling the pool here is what makes the new port take effect, because getDBUrl
     * is read only when doConnection2 builds a new pool.
     */
    public static void updateLocalDataSource(int dbPort) {
    	DB_PORT = dbPort;
    	if (ds != null) {
    		// setUrl does not reach a pool already built, so it is closed and rebuilt on next use.
    		try {
    			ds.close();
    		} catch (SQLException e) {
    			cLogger.debug("Error al cerrar el pool de conexiones", e);
    		}
    		ds = null;
    	}
    }

    /**
     * Returns conn itself when it is non-null and open; otherwise it returns a fresh pooled
     * connection. Callers in this class pass null, so they always get a new one. On the first call
     * the pool is created with the URL from getDBUrl, the HSQLDB driver and the fixed user and
     * password.
     */
    public static Connection doConnection2(Connection conn) throws SQLException {
    	if (conn != null && !conn.isClosed())
    		return conn;

        if (ds == null) {
            ds = new BasicDataSource();
            ds.setUrl(getDBUrl());
            ds.setDriverClassName(driver);
            ds.setUsername(dbUser);
            ds.setPassword(dbPass);
        }
        return ds.getConnection();
    }

    private static String getDBUrl() {
    	String dbUrl = String.format("%s://%s:%s/", jdbc, dbHost, DB_PORT);
    	return dbUrl;
    }

    /**
     * Closes conn if it is still open, logs any failure and always returns null, so it can sit in
     * a finally block without throwing over the original exception.
     */
    public static Connection releaseDBConnection(Connection conn){
    	try {
    			if (conn != null && !conn.isClosed()) {
					conn.close();
				}
		} catch (SQLException e) {
			cLogger.error("Unable to release connection: " + e.getMessage());
			return null;
		} catch (Exception e) {
			cLogger.error("error closing");
			return null;
		}
    	return null;
    }

    /**
     * Probes and creates each table in turn on the caller's connection, then releases that
     * connection, so the caller must not use it afterwards. The probes swallow their own errors
     * and report false, but an SQLException from a create step stops the later checks.
     */
    public static void createTablesIfNotExist(Connection conn) {
        try {
            {
                // existCurrentFilesTable can also alter the table as a side effect: it adds
                // missing columns and switches the table to CACHED.
                if (!existCurrentFilesTable(conn)) {
                    createCurrentFilesTable(conn);
                    cLogger.debug("Tabla current_files creada");
                }
                if (!existCurrentSplitFilesTable(conn)) {
                    createCurrentSplitFilesTable(conn);
                    cLogger.debug("Tabla current_split_files creada");
                }
                if (!existDownloadedFilesTable(conn)) {
                    createDownloadedFilesTable(conn);
                    cLogger.debug("Tabla downloaded_files creada");
                }
                // If DB_WATCHER already exists, alterDBWatcherTable adds response_status to a
                // table that was created without it.
                if (!existDBWatcherTable(conn)){
                    createDBWatcherTable(conn);
                    cLogger.debug("Tabla DB_WATCHER creada");
                }else {
                    alterDBWatcherTable(conn);
                }
            }
        } catch (SQLException e) {
            cLogger.debug("Error al crear tablas | " + e.getMessage(), e);
        } finally {
        	releaseDBConnection(conn);
        }

    }

    /**
     * Executes the HSQLDB SHUTDOWN command on a pooled connection, which stops the database server
     * the pool points at. SQL failures are only logged at warn level.
     */
    public static void shutdownDB() throws SQLException, NullPointerException {
    	Connection conn = null;
        try {
        	conn = doConnection2(conn);
        	cLogger.debug("Ejecutando SQL Command: SHUTDOWN");
            conn.createStatement().execute("SHUTDOWN;");
            cLogger.debug("Ejecutado SHUTDOWN correctamente");
        } catch (SQLException e) {
        	cLogger.warn("Problemas al detener la ejecución de la base de datos local", e);
        } finally {
        	releaseDBConnection(conn);
        }
    }

    /**
     * The probe SELECT is used only for its metadata column count. A result of true means the
     * SELECT ran. Failures in the later ALTER or SET TABLE step are logged and do not change the
     * returned value.
     */
    private static boolean existCurrentFilesTable(Connection conection)  {
        boolean exist = false;
        boolean doAlter = false;
        String query = "SELECT * FROM current_files LIMIT 1;";
        try {
        	PreparedStatement pstmt = conection.prepareStatement(query);
            ResultSet rs = pstmt.executeQuery();

            int columCount = rs.getMetaData().getColumnCount();
            // A table holding only path, creation_date and monitor_id gives 3 columns and gets the
            // three ALTERs. The current layout gives 6 columns and skips them.
            if (columCount<=3) {
                doAlter=true;
            }

        	exist = true;
        } catch (SQLException sqle) {
            cLogger.info("Tabla current_files no existe.");
        }

        if (exist)
        {
        	try
        	{
        		// These are the three columns that createCurrentFilesTable already defines, so a
        		// migrated table ends up with the same shape as a new one.
        		String [] alterQueries = {"ALTER TABLE current_files ADD COLUMN hash_content VARCHAR(200);",
                	"ALTER TABLE current_files ADD COLUMN status VARCHAR(10);",
                	"ALTER TABLE current_files ADD COLUMN response_status INTEGER;"};
                if (doAlter){
                    // All ALTERs share one try block: if one fails, the remaining ALTERs and the
                    // SET TABLE step are skipped.
                    for (String alter : alterQueries) {
                         PreparedStatement pstmt = conection.prepareStatement(alter);
                         pstmt.executeUpdate();
                    }
                }
                // CACHED makes HSQLDB keep the table on disk and hold only part of it in memory.
                // The statement also runs for tables that were already cached.
                query = "SET TABLE current_files TYPE CACHED;";
                PreparedStatement pstmt = conection.prepareStatement(query);
                pstmt.executeUpdate();
        	}
        	catch (SQLException sqle) {
        		cLogger.info("Error al cambiar el tipo de tabla a cached", sqle);
        	}
        }
		return exist;
	}

    /**
     * Returns true whenever the SELECT runs, even if the table is empty; any SQLException, such as
     * for a missing table, gives false.
     */
    private static boolean existCurrentSplitFilesTable(Connection conection) {
        boolean exist = false;
        StringBuilder query = new StringBuilder();
        try {
            query.append("SELECT * FROM current_split_files LIMIT 1;");
            ResultSet rs = conection.prepareStatement(query.toString()).executeQuery();
            exist = true;
        } catch (SQLException sqle) {
            cLogger.info("Tabla current_files no existe.");
        }
		return exist;
    }

    /**
     * path alone is the primary key, so each path can appear only once across all monitors,
     * although updates and deletes match on both path and monitor_id.
     */
    private static void createCurrentFilesTable(Connection conection) throws SQLException {
        String query = "CREATE CACHED TABLE PUBLIC.current_files(path varchar(300) NOT NULL, creation_date bigint NOT NULL,monitor_id varchar(300) NOT NULL,hash_content VARCHAR(200),status VARCHAR(10),response_status INTEGER,PRIMARY KEY(path));";
        PreparedStatement pstmt = conection.prepareStatement(query.toString());
        pstmt.executeUpdate();
    }

    /**
     * active defaults to false, and doSplitFileInserts does not set it, so new split rows start
     * inactive until updateSplitFileStatus changes them.
     */
    private static void createCurrentSplitFilesTable(Connection conection) throws SQLException {
        String query = "CREATE CACHED TABLE PUBLIC.current_split_files(path varchar(300) NOT NULL, creation_date bigint NOT NULL,monitor_id varchar(300) NOT NULL,active boolean DEFAULT false NOT NULL,PRIMARY KEY(path));";
        PreparedStatement pstmt = conection.prepareStatement(query.toString());
        pstmt.executeUpdate();
    }

    /**
     * Statement.execute returns true when the statement yields a result set, which a SELECT always
     * does, so a query that succeeds gives true and a failure leaves false.
     */
    private static boolean existDownloadedFilesTable(Connection conn) {
        boolean exist = false;
        String query = "SELECT folio FROM downloaded_files LIMIT 1;";

        try {
            Statement s1 = conn.createStatement();
            exist = s1.execute(query);
            s1.close();


        } catch(SQLException e) {
            cLogger.debug("Tabla downloaded_files no existe");
        }

        return exist;
    }
    /**
     * The probe selects hash_code, so it also returns false if the table exists without that
     * column.
     */
    private static boolean existDBWatcherTable(Connection conn) {
        boolean exist = false;
        String query = "SELECT hash_code FROM DB_WATCHER LIMIT 1;";

        try {
            Statement s1 = conn.createStatement();
            exist = s1.execute(query);

        } catch(SQLException e) {
            cLogger.debug("Tabla DB_WATCHER no existe");
        }

        return exist;
    }

    /**
     * This table has no primary key, so inserting the same folio and serie again adds a duplicate
     * row. The index covers the folio and serie part of selectDownloadedFileName's filter.
     */
    private static void createDownloadedFilesTable(Connection conn) throws SQLException {
        String query = "CREATE CACHED TABLE PUBLIC.downloaded_files(folio bigint not null,serie varchar(100),rid_diseno bigint,file_name varchar(200),monitor_id varchar(300));";
        PreparedStatement pstmt = conn.prepareStatement(query);
        pstmt.executeUpdate();

        query = "CREATE INDEX idx_downloads ON PUBLIC.downloaded_files(folio, serie); ";
        pstmt =conn.prepareStatement(query);
        pstmt.execute();
    }

    /**
     * Returns true only when the INSERT reports at least one affected row; any SQLException is
     * logged at debug level and gives false.
     */
    public static synchronized boolean insertDownloadedFileRecord(long folio, String serie, long ridDiseno, String fileName, String monitorID) {
        String query = "INSERT INTO downloaded_files(folio, serie, rid_diseno, file_name, monitor_id) VALUES (?,?,?,?,?)";
        boolean success = false;
        Connection conn = null;
        try {
        	conn = doConnection2(conn);
            PreparedStatement ps = conn.prepareStatement(query);
            ps.setLong(1, folio);
            ps.setString(2, serie);
            ps.setLong(3, ridDiseno);
            ps.setString(4, fileName);
            ps.setString(5, monitorID);
            success = ps.executeUpdate() > 0;
        } catch (SQLException e) {
            cLogger.debug("Error al g   uardar el nombre de archivo en la DB", e);
            return success;
        } finally {
        	releaseDBConnection(conn);
        }
        return success;
    }

    /**
     * Builds a map from rid_diseno, as autoboxed Long keys, to file_name for every row that
     * matches folio, serie and monitor. When two rows share a rid_diseno, the one read last wins.
     * A null serie matches nothing, because "= NULL" is never true in SQL. The map is empty when
     * nothing matches or on error.
     */
    public static synchronized Map selectDownloadedFileName(long folio, String serie, String monitorID) {
        Map fileNames = new HashMap();
        StringBuilder sql = new StringBuilder("SELECT rid_diseno, file_name FROM downloaded_files");
        sql.append(" WHERE folio = ? AND serie = ? AND monitor_id = ?");
        Connection conn = null;
        try {
        	conn = doConnection2(conn);
            PreparedStatement ps = conn.prepareStatement(sql.toString());
            ps.setLong(1, folio);
            ps.setString(2, serie);
            ps.setString(3, monitorID);
            ResultSet res = ps.executeQuery();
            while(res.next()) {
                fileNames.put(res.getLong("rid_diseno"), res.getString("file_name"));
            }
        } catch (SQLException e) {
        	String msg = String.format("No se obtuvo el nombre del archivo de la tabla downloaded_files Folio:%s Serie:%s, MonitorID: %s", folio, serie, monitorID);
            cLogger.debug(msg, e);
            return fileNames;
        } finally {
        	releaseDBConnection(conn);
        }
        return fileNames;
    }

    /**
     * Same as updateOrInsertRecord with isSplitFile false, so it targets current_files.
     */
    public static synchronized void updateRecord(String path, long modificationDate, String monitorID) {
       updateOrInsertRecord(path, modificationDate, monitorID, false);
    }

    /**
     * The table name comes only from the two literals below, never from the arguments. If no row
     * matched, doInserts or doSplitFileInserts runs while this connection is still open, so the pool must be able to
     * hand out a second connection. Re-entering the synchronized method on the same class monitor
     * does not block.
     */
    public static synchronized void updateOrInsertRecord(String path, long modificationDate, String monitorID, boolean isSplitFile) {
        String query = "UPDATE %s SET creation_date=? WHERE path=? AND monitor_id=?";
        query = String.format(query, (isSplitFile)? "current_split_files" : "current_files");
        PreparedStatement pstmt = null;
        Connection conn = null;
        try {
        	conn = doConnection2(conn);
    		pstmt = conn.prepareStatement(query);
    		pstmt.setLong(1, modificationDate);
    		pstmt.setString(2, path);
    		pstmt.setString(3, monitorID);
    		int affectedRows = pstmt.executeUpdate();
    		// Zero rows means no record exists yet for this path and monitor. The insert helpers
    		// each retry the UPDATE on their own connection before inserting.
    		if (affectedRows == 0) {
    			System.out.println("se va a hacer doInserts desde updateRecord");
    		    if (isSplitFile) doSplitFileInserts(path, modificationDate, monitorID); else doInserts(path, modificationDate, monitorID);
    		}
        } catch (SQLException sqle) {
        	cLogger.error("Ha ocurrido un error al actualizar la tabla de archivos. ", sqle);
        } finally {
        	releaseDBConnection(conn);
        }
    }

    /**
     * Removes rows only from current_files; split-file rows are cleared only by
     * purgeCurrentSplitFilesTable.
     */
    public static synchronized void deleteRecord(String path, String monitorID) {
        PreparedStatement pstmt = null;
        Connection conn = null;
        try {
        	conn = doConnection2(conn);
            pstmt = conn.prepareStatement("DELETE FROM current_files WHERE path = ? AND monitor_id  = ?");
            pstmt.setString(1, path);
            pstmt.setString(2, monitorID);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException sqle) {
        	cLogger.error("Ha ocurrido un error al quitar un elemento de la tabla de archivos. ", sqle);
        }
        finally{
        	releaseDBConnection(conn);
        }
    }

    /**
     * An upsert done in two steps on separate pooled connections: an UPDATE first, then an INSERT
     * only if no row changed. If the UPDATE itself throws, updated stays false and the INSERT is
     * still tried. The INSERT fills only path, creation_date and monitor_id. hash_content, status
     * and response_status stay null until addFileContentHash and the status updates set them.
     */
    public static synchronized void doInserts(String path, long lastModified, String monitorID){
    	String query = "INSERT INTO CURRENT_FILES (path, creation_date, monitor_id) VALUES(?, ?, ?);";

        String updateQuery = "UPDATE CURRENT_FILES SET creation_date = ? WHERE path = ? AND monitor_id = ?;";
        Connection conn = null;
        boolean updated = false;
            try{
            	conn = doConnection2(conn);
                PreparedStatement pstmt = conn.prepareStatement(updateQuery);
                pstmt.setLong(1, lastModified);
                pstmt.setString(2, path);
                pstmt.setString(3, monitorID);
                int modifiedRows = pstmt.executeUpdate();
                if (modifiedRows>0) {
                	updated = true;
                }
            }
            catch (Exception e) {
            	cLogger.error("Error al insertar datos en la base de datos local ", e);
			}
            finally{
            	releaseDBConnection(conn);
            }
            // Because path is the primary key, this INSERT fails with a logged error when the same
            // path is already stored under another monitor_id.
            if (!updated) {
            	conn = null;
                try{
                	conn = doConnection2(conn);
                	PreparedStatement pstmt = conn.prepareStatement(query.toString());
                	pstmt.setString(1, path);
                    pstmt.setLong(2, lastModified);
                    pstmt.setString(3, monitorID);
                    pstmt.executeUpdate();

                }
                catch (SQLException sqle) {
                	cLogger.error("Ha ocurrido un error al agregar un elemento a la tabla de archivos. ", sqle);
        		}
                finally{
                	releaseDBConnection(conn);
                }
            }
    }

    /**
     * Only updates an existing row and never creates one, so doInserts or updateOrInsertRecord
     * must have stored the path for this monitor first. getFileDataByHash and
     * updateCurrentFilesResponseStatus later find rows by this hash.
     */
    public static synchronized void addFileContentHash(String monitorID, String path, String hashCodeID)
    {
    	Connection conn = null;
    	try
    	{
    		String query = "UPDATE current_files SET hash_content = ? WHERE path = ? AND monitor_id = ? ";
    		conn = doConnection2(conn);
    		PreparedStatement pstm = conn.prepareStatement(query);
    		int idx = 1;
    		pstm.setString(idx++, hashCodeID);
    		pstm.setString(idx++, path);
    		pstm.setString(idx++, monitorID);
    		pstm.executeUpdate();
    	}
    	catch (SQLException e) {
    		cLogger.error("No se pudo actualizar el hash del contenido para el archivo " + path, e);
		}
    	finally{
    		releaseDBConnection(conn);
    	}
    }

   /**
    * Sets the active flag on an existing split row. Rows that are still active when
    * purgeCurrentSplitFilesTable runs are deleted.
    */
   public static synchronized void updateSplitFileStatus(String path, String monitorID, boolean isActive) {
    	String query = String.format("UPDATE CURRENT_SPLIT_FILES SET active = ? WHERE path = ? AND monitor_id = ?;");
    	Connection conn = null;
    	int idx = 1;
    	try{
    	    conn = doConnection2(conn);
        	    PreparedStatement pstmt = conn.prepareStatement(query);
        	    pstmt.setBoolean(idx++, isActive);
        	    pstmt.setString(idx++, path);
        	    pstmt.setString(idx++, monitorID);
        	    pstmt.executeUpdate();
    	}catch (Exception e) {
    	    cLogger.error("Error al insertar datos en la base de datos local ", e);
    	} finally{
    	    releaseDBConnection(conn);
    	}
    }

    /**
     * Returns false both when no row exists and on any error, so a missing row reads the same as
     * an inactive one.
     */
    public static boolean isSplitFileActive(String monitorID, String path) {
        String query = "SELECT active FROM current_split_files WHERE monitor_id = ? AND path = ?";
        Connection conn = null;
        boolean isActive = false;
        int idx = 1;
        try{
            conn = doConnection2(conn);
            PreparedStatement pstmt = conn.prepareStatement(query);
            pstmt.setString(idx++, monitorID);
            pstmt.setString(idx++, path);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                isActive = rs.getBoolean("active");
            }
        }catch (Exception e) {
            cLogger.error("Error al verificar si el archivo está activo ", e);
        } finally{
            releaseDBConnection(conn);
        }
        return isActive;
    }

    /**
     * Same two-step upsert as doInserts, but on CURRENT_SPLIT_FILES. New rows take the table
     * default active = false.
     */
    public static synchronized void doSplitFileInserts(String path , long lastModified, String monitorID){
        String query = String.format("INSERT INTO CURRENT_SPLIT_FILES (path, creation_date, monitor_id) VALUES(?, ?, ?);");
        String updateQuery = String.format("UPDATE CURRENT_SPLIT_FILES SET creation_date = ? WHERE path = ? AND monitor_id = ?;");
        Connection conn = null;
        boolean updated = false;
        try{
        	conn = doConnection2(conn);
            PreparedStatement pstmt = conn.prepareStatement(updateQuery);
            pstmt.setLong(1, lastModified);
            pstmt.setString(2, path);
            pstmt.setString(3, monitorID);
            int affectedRows = pstmt.executeUpdate();
           if (affectedRows > 0) {
        	   updated = true;
           }
        } catch (Exception e) {
        	cLogger.debug("Error al actualizar CURRENT_SPLIT_FILS ", e);
        }finally {
        	releaseDBConnection(conn);
        }
        if (!updated) {
        	conn = null;
        	try{
        		conn = doConnection2(conn);
        		PreparedStatement pstmt = conn.prepareStatement(query.toString());
        		pstmt.setString(1, path);
        		pstmt.setLong(2, lastModified);
        		pstmt.setString(3, monitorID);
        		pstmt.executeUpdate();
            }
            catch (SQLException sqle) {
               cLogger.error("Ha ocurrido un error al agregar un elemento a la tabla de archivos. ", sqle);
            }
           finally {
	          releaseDBConnection(conn);
           }
        }
    }

    /**
     * Returns a raw map from path to creation_date, as a Long, for every current_files row of the
     * monitor. On error the map is empty, so a failure looks the same as a monitor with no tracked
     * files.
     */
    public static Map getCurrentFiles(String monitorID) {
    	Map files = new HashMap();

    	String sql = "SELECT * FROM current_files WHERE monitor_id = ?";
        Connection conn = null;
    	try {
        	conn = doConnection2(conn);
    		PreparedStatement p = conn.prepareStatement(sql);
    		p.setString(1, monitorID);
    		ResultSet rs = p.executeQuery();

    		while(rs.next()) {
    			String path = rs.getString("path");
    			Long lastModif = new Long(rs.getLong("creation_date"));
    			files.put(path, lastModif);
    		}
    	} catch(SQLException sqle) {
    		cLogger.error("----> SQLException Message:", sqle);
    		cLogger.error("SQLException Message:" + sqle.getMessage());

    	} finally {
    		releaseDBConnection(conn);
    	}
    	return files;
    }

    /**
     * Holds at most one entry, because path is the primary key; the map is empty when the row is
     * absent or on error.
     */
    public static Map<String, Long> getFile(String monitorID, String path) {
    	Map fileData = new HashMap();

    	String sql = "SELECT * FROM current_files WHERE monitor_id = ? AND path = ?";
        Connection conn = null;
    	try {
        	conn = doConnection2(conn);
    		PreparedStatement p = conn.prepareStatement(sql);
    		p.setString(1, monitorID);
    		p.setString(2, path);
    		ResultSet rs = p.executeQuery();

    		if(rs.next()) {
    			String filePath = rs.getString("path");
    			Long lastModif = new Long(rs.getLong("creation_date"));
    			fileData.put(filePath, lastModif);
    		}
    	} catch(SQLException sqle) {
    		cLogger.error("----> SQLException Message:", sqle);
    		cLogger.error("SQLException Message:" + sqle.getMessage());

    	} finally {
    		releaseDBConnection(conn);
    	}
    	return fileData;
    }

    /**
     * Same as getCurrentFiles, but reads current_split_files; the active flag is not included.
     */
    public static Map getCurrentSplitFiles(String monitorID) {
    	Map files = new HashMap();
    	String sql = "SELECT * FROM current_split_files WHERE monitor_id = ?";
        Connection conn = null;
    	try {
    		conn = doConnection2(conn);
    		PreparedStatement p = conn.prepareStatement(sql);
    		p.setString(1, monitorID);
    		ResultSet rs = p.executeQuery();

    		while(rs.next()) {
    			String path = rs.getString("path");
    			Long lastModif = new Long(rs.getLong("creation_date"));
    			files.put(path, lastModif);
    		}
    	} catch(SQLException sqle) {
    		cLogger.error("SQLException Message:" + sqle.getMessage(), sqle);

    	} finally {
    		releaseDBConnection(conn);
    	}
    	return files;
    }

    /**
     * The two-argument copy keeps the cached default array unchanged. getDBArgsDefault() is
     * evaluated before basicDBArgs.length, so the cache is filled before its length is read. With
     * DB_PORT 9001 the result is the four default entries followed by "--port" and "9001".
     */
    public static String[] getDBArgsWithPort() {
    	String portCommand = "--port";
    	String[] args = Arrays.copyOf(getDBArgsDefault(), basicDBArgs.length+2);
    	args[args.length-2] = portCommand;
    	args[args.length-1] = DB_PORT+"";
    	return args;
    }

    /**
     * Built once and cached, and the cached array itself is returned, so a later setConfigFile
     * does not move the database files. "--no_system_exit true" stops the HSQLDB server from
     * ending the JVM when it shuts down. The file: URL makes HSQLDB store its files with the
     * erpclientdb prefix in the app home directory.
     */
    public static String[] getDBArgsDefault() {
    	if (basicDBArgs == null) {
			String filesPrefix = "erpclientdb";

			String path = getAppHomeDir().getAbsolutePath();
			String separator = System.getProperty("file.separator");
			String hsqlFileCmd = String.format("file:%s%s%s", path, separator, filesPrefix);

			basicDBArgs = new String[]{"--no_system_exit", "true", "--database.0", hsqlFileCmd};
		}
		return basicDBArgs;
    }

    public static void setProxySettings() {
    }

    /**
     * A port counts as available only when both a TCP ServerSocket and a UDP DatagramSocket bind
     * to it. Both sockets are closed again before the method returns. A port outside 100..60000
     * throws IllegalArgumentException instead of returning false. The local ds here is a
     * DatagramSocket and shadows the pool field.
     */
    public static boolean isPortAvailable(int port) {
        boolean response = false;
        if (port >= 100 && port <=60000) {
        	cLogger.debug(String.format("Verificando disponibilidad del puerto (%s)", port));
            ServerSocket ss = null;
            DatagramSocket ds = null;
            try {

                ss = new ServerSocket(port);
                ss.setReuseAddress(true);
                ds = new DatagramSocket(port);
                ds.setReuseAddress(true);
                response = true;
                cLogger.debug(String.format("Esta disponible el puerto (%s)", port));
            } catch (IOException e) {
                cLogger.error("No esta disponible el puerto:" + port);
            } finally {
                if (ds != null) {
                    ds.close();
                }
                if (ss != null) {
                    try {
						ss.close();
					} catch (IOException e) {
						cLogger.error("IOException", e);
					}
                }
            }
        } else {
            cLogger.error("Invalid start port: " + port);
            throw new IllegalArgumentException("Puerto inválido, deberá ser entre 100 y 60000: " + port);
        }
        return response;
    }

    /**
     * On a match, the map has one key, RESPONSE_STATUS, with the response_status of the first row
     * the database returns; getInt reads a SQL NULL as 0. The map is empty when no row matches or
     * on error.
     */
    public static Map getFileDataByHash(String monitorId, String sha1)
	{
    	String query = "SELECT response_status  FROM CURRENT_FILES WHERE monitor_id  = ? AND hash_content = ? ";
    	Map result = new HashMap();
    	Connection conn = null;
    	try
    	{
        	conn = doConnection2(null);
			PreparedStatement stm = conn.prepareStatement(query);
			int idx = 1;
			stm.setString(idx++,monitorId);
			stm.setString(idx++,sha1);
			ResultSet rs = stm.executeQuery();
			if (rs.next())
				result.put("RESPONSE_STATUS", rs.getInt("response_status"));

		} catch (SQLException e)
    	{
    		cLogger.error("Error al obtener la información del archivo ",e);
		} finally
    	{
    		releaseDBConnection(conn);
    	}
    	return result;
	}

	/**
	 * Resolved once and cached. On Windows the directory is user.home/erpclient, which is hidden
	 * with attrib +h. On Linux and macOS it is user.home/.erpclient, and on other systems it is
	 * user.home itself. mkdir's result is not checked. An IOException can only come from starting
	 * attrib, and it resets the home to user.home even though the erpclient folder was already
	 * created.
	 */
	public static File getAppHomeDir () {
    	if (appHomeDir != null)
    		return appHomeDir;

    	String dirName = "erpclient";
    	String userHome = System.getProperty("user.home");
    	String OSName = System.getProperty("os.name").toLowerCase();
    	try {
	    	if (OSName.contains("windows")) {
	    		appHomeDir = new File(userHome, dirName);
	    		appHomeDir.mkdir();
				Runtime.getRuntime().exec(new String[]{"attrib", "+h", appHomeDir.getAbsolutePath()});
			} else if (OSName.equalsIgnoreCase("linux") || OSName.contains("mac")) {
				appHomeDir = new File(userHome, "." + dirName);
				appHomeDir.mkdir();
	    	} else {
	    		appHomeDir = new File(userHome);
	    	}
    	} catch (IOException e) {
    		cLogger.error("Error al crear el directorio home de la aplicación, se creará en '.'");
    		cLogger.debug("IOException", e);
    		appHomeDir = new File(userHome);
    	}
    	return appHomeDir;
    }

    /**
     * Only builds the File object, home/procesados; it does not create the directory.
     */
    public static File getDefaultProcessedDir() {
    	if (processedDir == null) {
    		processedDir = new File(getAppHomeDir(), DEFAULT_PROCESSED_DIR);
    	}

    	return processedDir;
    }

    /**
     * Gives home/config.xml unless setConfigFile already set a file; once resolved, it is cached
     * and not rebuilt if the home changes later.
     */
    public static File getConfigFile() {
    	if (configFile == null) {
    		configFile = new File(getAppHomeDir(), CONFIG_FILE_NAME);
    	}
    	return configFile;
    }

    /**
     * Also moves the app home to the file's parent, or to "." for a bare file name. Values already
     * cached from the old home, such as processedDir, the log files and basicDBArgs, keep their
     * old location, so call this before those getters. A null f throws NullPointerException.
     */
    public static void setConfigFile (File f){
    	configFile = f;
    	if (configFile.getParent() != null) {
    		appHomeDir = new File(configFile.getParent());
    	} else {
    		appHomeDir = new File(".");
    	}
    }

	/**
	 * File(parent, child) treats the leading separator in child as relative, so a parent of /data
	 * gives /data/log/sf-erp-client.log and /data/log/sf-erp-client-correct.log.
	 */
	public static void setLogsPath(File parent) {
		logFile = new File(parent, File.separator+LOG_FILE_NAME);
		logCorrectFile = new File(parent, File.separator+LOG_CORRECT_FILE_NAME);

		System.out.println("LogsPath " + logFile );
		System.out.println("LogsPath " + logCorrectFile );

	}

	/**
	 * Falls back to the app home directory only if setLogsPath has not set the file first.
	 */
	public static File getLogFile(){
	       if (logFile == null) {
				logFile = new File(getAppHomeDir(), File.separator+LOG_FILE_NAME);
			}
	       return logFile;
	}

	public static File getCorrectLogFile() {
		if (logCorrectFile == null) {
			logCorrectFile = new File(getAppHomeDir(), File.separator+LOG_CORRECT_FILE_NAME);
		}
		return logCorrectFile;
	}
     /**
      * Adds one row for each processed hash. date is bound as text into the TIMESTAMP column, so
      * it must be in a form HSQLDB converts; main passes Timestamp.toString() output.
      * response_status stays null until updateDBWatcherInfo runs. A null status throws
      * NullPointerException from name(), which the SQLException handler does not catch.
      */
     public static synchronized void insertDBWatcherInfo(String monitorID, String hashCode, String date, Status status) {
        String query = "INSERT INTO DB_WATCHER(monitor_id, hash_code, date_processed, status) VALUES(?, ?, ?, ?);";
        Connection conn =null;

        try {
            int i = 1;
            conn = doConnection2(conn);
            PreparedStatement ps = conn.prepareStatement(query);
            ps.setString(i++, monitorID);
            ps.setString(i++, hashCode);
            ps.setString(i++, date);
            ps.setString(i++, status.name());
            ps.executeUpdate();

        } catch (SQLException e) {
        	cLogger.error("Ha ocurrido un error al insertar información en HSQLDB");
            cLogger.debug("Ha ocurrido un error al insertar información en HSQLDB", e);
        } finally {
        	releaseDBConnection(conn);
        }

    }

     /**
      * Updates every current_files row of the monitor that has this content hash, not just one
      * path. A null resultStatus is stored as 0.
      */
     public static synchronized void updateCurrentFilesResponseStatus(String monitorID, String hashCode, Integer resultStatus, Status status)
     {
    	 if (resultStatus == null)
    		 resultStatus = 0;
    	String query = "UPDATE current_files SET response_status = ?, status = ?  WHERE monitor_id = ? AND hash_content = ?";
    	Connection conn = null;
    	try
    	{
    		int i = 1;
    		conn = doConnection2(conn);
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setInt(i++, resultStatus);
    		ps.setString(i++, status.name());
    		ps.setString(i++, monitorID);
    		ps.setString(i++, hashCode);
    		ps.executeUpdate();
    	} catch (SQLException e) {
        	cLogger.error("Ha ocurrido un error al actualizar información en HSQLDB");
            cLogger.debug("Ha ocurrido un error al actualizar información en HSQLDB", e);
        } finally {
        	releaseDBConnection(conn);
        }
     }

     /**
      * Matches by path and monitor, unlike updateCurrentFilesResponseStatus, which matches by
      * hash. The enum name is stored, and rows left as PENDING are removed by
      * purgeCurrentFilesTable.
      */
     public static synchronized void updateCurrentFileStatus(String path, String monitorID, Status status)
     {
    	String query = "UPDATE current_files SET status = ?  WHERE path = ? AND monitor_id = ?";
    	Connection conn = null;
    	try
    	{
    		int i = 1;
    		conn = doConnection2(conn);
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setString(i++, status.name());
    		ps.setString(i++, path);
    		ps.setString(i++, monitorID);
    		ps.executeUpdate();
    	} catch (SQLException e) {
        	cLogger.error("Ha ocurrido un error al actualizar información en HSQLDB");
            cLogger.debug("Ha ocurrido un error al actualizar información en HSQLDB", e);
        } finally {
        	releaseDBConnection(conn);
        }
     }

     /**
      * Passes null for resultStatus, which the five-argument overload stores as 0.
      */
     public static synchronized void updateDBWatcherInfo(String monitorID, String hashCode, String date, Status status)
     {
    	updateDBWatcherInfo(monitorID, hashCode, date, status, null);
     }
     /**
      * Sets status and response_status on every DB_WATCHER row of the monitor with this hash. A
      * null resultStatus becomes 0 so that setInt always gets a value.
      */
     public static synchronized void updateDBWatcherInfo(String monitorID, String hashCode, String date, Status status, Integer resultStatus)
     {
    	 if (resultStatus == null)
    		 resultStatus = 0;
    	String query = "UPDATE DB_WATCHER SET status = ?, response_status = ?  WHERE monitor_id = ? AND hash_code = ?";
    	Connection conn = null;
    	try
    	{
    		int i = 1;
    		conn = doConnection2(conn);
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setString(i++, status.name());
    		ps.setInt(i++, resultStatus);
    		ps.setString(i++, monitorID);
    		ps.setString(i++, hashCode);
    		ps.executeUpdate();
    	} catch (SQLException e) {
        	cLogger.error("Ha ocurrido un error al UPDATE información en HSQLDB");
            cLogger.debug("Ha ocurrido un error al UPDATE información en HSQLDB", e);
        } finally {
        	releaseDBConnection(conn);
        }
     }

     /**
      * DB_WATCHER has no primary key, so the same hash can be recorded more than once. Errors are
      * printed to standard error instead of being thrown, so the caller continues.
      */
     private static void createDBWatcherTable(Connection conn)
    {
    	String query = "CREATE CACHED TABLE DB_WATCHER(monitor_id VARCHAR(40),hash_code VARCHAR(200), date_processed TIMESTAMP, status VARCHAR(10), response_status INTEGER);";
    	try
    	{
           PreparedStatement pstmt = conn.prepareStatement(query);
           pstmt.executeUpdate();
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    }

     /**
      * The probe SELECT fails only when the column cannot be read, and only that failure leads to
      * the ALTER, so an existing column is left alone.
      */
     private static void alterDBWatcherTable(Connection conn)
     {
     	String query = "ALTER TABLE DB_WATCHER ADD COLUMN response_status INTEGER;";
     	String verifyColumn = "SELECT response_status FROM DB_WATCHER";
     	boolean addColumn = false;
     	try
     	{
     		PreparedStatement pstmt = conn.prepareStatement(verifyColumn);
     		pstmt.executeQuery().next();
     	}catch (SQLException e) {
     		addColumn = true;
 		}
     	if(addColumn)
     		try
         	{
     			cLogger.debug("Agregando response_status columna a DB_WATCHER table");
                PreparedStatement pstmt = conn.prepareStatement(query);
                pstmt.executeUpdate();
         	} catch (SQLException e) {
         		cLogger.warn("No se pudo agregar la columna response_status a  la tabla DB_WATCHER", e);
 		}
     }

     /**
      * Deletes only rows whose status is exactly PENDING; rows marked SENT or ERROR, and rows with
      * a null status, are kept.
      */
     public static void purgeDBWatcherTable()
     {
    	 String sql = "DELETE from DB_WATCHER where status = ?";
    	Connection conn = null;
    	try
    	{
    		conn = doConnection2(conn);
    		PreparedStatement ps = conn.prepareStatement(sql);
    		ps.setString(1, Status.PENDING.name());
    		int rowCount = ps.executeUpdate();
    		if (rowCount > 0)
    			cLogger.info("Se eliminaron " +rowCount+" registros incompletos de envío monitor de base de datos. " );

    	} catch (SQLException e)
    	{
    		cLogger.debug("Error al eliminar registros pendientes de envío monitor de base de datos" , e);
 		} finally
 		{
 			releaseDBConnection(conn);
 		}
     }

     /**
      * Rows that doInserts created have a null status until updateCurrentFileStatus sets one, so
      * this purge does not remove them.
      */
     public static void purgeCurrentFilesTable()
     {
    	 String sql = "DELETE from current_files where status = ?";
    	Connection conn = null;
    	try
    	{
    		conn = doConnection2(conn);
    		PreparedStatement ps = conn.prepareStatement(sql);
    		ps.setString(1, Status.PENDING.name());
    		int rowCount = ps.executeUpdate();
    		if (rowCount > 0)
    			cLogger.info("Se eliminaron " +rowCount+" registros incompletos de envío monitor de archivos.");
    	} catch (SQLException e) {
    		cLogger.debug("Error al eliminar registros pendientes de envío  monitor de archivos.", e);
 		} finally
 		{
 			releaseDBConnection(conn);
 		}
     }

     /**
      * Deletes split rows that are still flagged active; inactive rows, including new ones with
      * the false default, are kept.
      */
     public static void purgeCurrentSplitFilesTable()
     {
    	 String sql = "DELETE from CURRENT_SPLIT_FILES where active = ?";
    	Connection conn = null;
    	try
    	{
    		conn = doConnection2(conn);
    		PreparedStatement ps = conn.prepareStatement(sql);
    		ps.setBoolean(1, true);
    		int rowCount = ps.executeUpdate();
    		if (rowCount > 0)
    			cLogger.info("Se eliminaron " +rowCount+" registros imcompletos de dividir.");

    	} catch (SQLException e) {
    		cLogger.debug("Error al eliminar registros imcompletos de dividir.", e);
 		} finally
 		{
 			releaseDBConnection(conn);
 		}
     }

    /**
     * Starts an HSQLDB server on DB_PORT inside this JVM through Server.main. It then inserts one
     * DB_WATCHER row through its own separate pool, not the shared ds field, prints the update
     * count and exits. The row's status and response_status are left null.
     */
    public static void main(String[] args) {
        Server.main(getDBArgsWithPort());

        String user = "sa";
        String pass = "";
        String driver = "org.hsqldb.jdbcDriver";
        String url = "jdbc:hsqldb:hsql://127.0.0.1:" + DB_PORT +"/";

        BasicDataSource ds = new BasicDataSource();
        ds.setUrl(url);
        ds.setDriverClassName(driver);
        ds.setUsername(user);
        ds.setPassword(pass);

        try {
            String sha1 = ERPClientUtils.getSha1Sum("testing");
            System.out.println(sha1);
            String sql = "INSERT INTO DB_WATCHER(monitor_id, hash_code, date_processed) VALUES(?, ?, ?);";

            Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, "monitor1");
            ps.setString(2, sha1);
            Date d = new Date();
            Timestamp t = new Timestamp(d.getTime());
            ps.setString(3, t.toString());
            System.out.println(ps.executeUpdate());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        System.exit(0);

    }

	/**
	 * Stored as name() text in the status columns; PENDING rows are the ones removed by the purge
	 * methods.
	 */
	public enum Status { SENT, PENDING, ERROR }

}
