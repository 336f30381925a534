package s.f.erp.remote.client.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.utils.ERPClientUtils;

/**
 * Moves split files into a destination folder, then clears the split flag of their source file.
 */
public class ERPFilesMover {

    private String monitorId = null;
    private String sourceFile = null;
    private Logger log = Logger.getLogger(this.getClass());

    public ERPFilesMover(String monitorID, String sourceFile) {
        this.monitorId = monitorID;
        this.sourceFile = sourceFile;
    }

    /**
     *
     * @param splittedFiles
     * @param dirTo
     */
    public void moveFiles(Collection<File> splittedFiles, File dirTo, boolean checkBeforeMove) throws IOException {
        log.info("Se moverán los archivos si su contenido cambió a " + dirTo);
        log.debug("Lista contiene " + splittedFiles.size() + " archivos para mover.");

        // splittedFiles must not be null, since it is sized above before this check. A null dirTo
        // throws before any file moves or the split flag changes.
        if (dirTo == null) {
            throw new IOException("No se especificó un directorio destino válido");
        }

        // A file that fails is logged and skipped, and the rest still move.
        for (File file : splittedFiles) {
            try {
                boolean moveFile = true;
                if (checkBeforeMove) {
                    moveFile = decideIfMoveFile(file);
                }
                if (moveFile) {
                    log.debug(String.format("Se va a mover el archivo '%s' a '%s'", file, dirTo));
                    // true creates dirTo when it is missing. A file with the same name already in
                    // dirTo makes commons-io throw an IOException, which is caught below.
                    FileUtils.moveFileToDirectory(file, dirTo, true);
                    log.debug(String.format("Se termino de mover el archivo '%s' a '%s'", file, dirTo));
                }
            } catch (NullPointerException e) {
                log.error("No se pudo mover el archivo " + file + " | " + e.getMessage());
            } catch (IOException e) {
                log.error("No se pudo mover el archivo " + file + " | " + e.getMessage());
            }
        }
        log.debug("Cambiando el estado del archivo spliter a false, ya se terminó de procesar " + sourceFile);
        // Runs even when some files failed to move, so the split flag is always cleared.
        CONFIG.updateSplitFileStatus(sourceFile, monitorId, false);
    }

    /**
     * The whole file is read into memory to hash it. The move is skipped only when a record with
     * the same SHA-1 has RESPONSE_STATUS 1. No record, or any other status, means the file moves.
     */
    private boolean decideIfMoveFile(File file) throws IOException {
        boolean moveFile = true;
        FileInputStream fis = new FileInputStream(file);
        byte[] fileContent = IOUtils.toByteArray(fis);
        IOUtils.closeQuietly(fis);
        String currentSha1 = ERPClientUtils.getSha1Sum(fileContent);
        Map data = CONFIG.getFileDataByHash(monitorId, currentSha1);
        if (data.isEmpty()) {
            moveFile = true;
        } else {
            Integer responseStatus = (Integer) data.get("RESPONSE_STATUS");
            if (responseStatus == 1) {
                moveFile = false;
            }
        }
        String logMsg = "No se moverá el archivo " + file.getName() + " el contenido ya había sido correctamente procesado.";
        if (moveFile) {
            logMsg = "Se movera el archivo " + file.getName() + " a carpeta escaner para ser procesado";
        }
        ERPClientApp.getApplication().clientController.addToMainLog(logMsg);

        return moveFile;
    }

    /**
     * Standalone check that prints the first six columns of every CURRENT_FILES row from a local
     * HSQLDB server. The table must have at least six columns, or getString throws.
     */
    public static void main(String[] args) {
        Connection conn = null;
        String user = "sa";
        String pass = "";

        String driver = "org.hsqldb.jdbcDriver";
        String url = "jdbc:hsqldb:hsql://127.0.0.1:9010/";

        BasicDataSource ds = new BasicDataSource();
        ds.setUrl(url);
        ds.setDriverClassName(driver);
        ds.setUsername(user);
        ds.setPassword(pass);
        try {
            conn = ds.getConnection();
            String query = "SELECT *  FROM CURRENT_FILES";
            PreparedStatement pstm = conn.prepareStatement(query);
            ResultSet rs = pstm.executeQuery();
            ResultSetMetaData mt = rs.getMetaData();
            int count = 1;
            while (rs.next()) {
                int idx = 1;
                System.out.println("=============");
                System.out.println(mt.getColumnName(idx) + " - " + rs.getString(idx++));
                System.out.println(mt.getColumnName(idx) + " - " + rs.getString(idx++));
                System.out.println(mt.getColumnName(idx) + " - " + rs.getString(idx++));
                System.out.println(mt.getColumnName(idx) + " - " + rs.getString(idx++));
                System.out.println(mt.getColumnName(idx) + " - " + rs.getString(idx++));
                System.out.println(mt.getColumnName(idx) + " - " + rs.getString(idx++));
                count++;
            }
            System.out.println("Total rows :  " + count);
        } catch (SQLException e) {
            e.printStackTrace();

        }

    }
}
