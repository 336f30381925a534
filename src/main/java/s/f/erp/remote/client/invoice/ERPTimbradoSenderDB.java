/*
 * Stores a stamped CFDI returned by the stamping service in a database once a send finishes.
 * sendCompleted first lets the parent class handle the result. It then checks that the object is a
 * CFDICertificacion and that both the request status and the first result's status are the correct
 * codes. Only then does it connect with the DatabaseWatcherConfig settings, bind the stamped XML
 * and three ids split from dataSource to the configured insert statement, and execute it. The
 * reader, stream and connection used in the try block are closed or released in its finally block.
 */
package s.f.erp.remote.client.invoice;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.activation.DataHandler;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.ERPClientAppLauncher;
import s.f.erp.remote.client.config.DatabaseWatcherConfig;
import s.f.erp.remote.client.config.MonitorConfig;
import s.f.erp.remote.client.config.WatcherConfig;
import s.f.erp.utils.fs.watcher.BaseListener;
import s.f.erp.utils.fs.watcher.ODBCHelper;
import s.f.erp.ws.timbrado.TimbradoStub;

public class ERPTimbradoSenderDB extends ERPTimbradoSender
{
    /**
     * Set only when the monitor's watcher config is a DatabaseWatcherConfig; otherwise it stays
     * null.
     */
    DatabaseWatcherConfig dbWatcher = null;
    private Logger log = Logger.getLogger(getClass());
    /**
     * Kept as well as passed to super, because its underscore-separated parts supply the last
     * three insert parameters; for example "A_B_7" gives "A", "B" and 7.
     */
    private String dataSource = null;

    public ERPTimbradoSenderDB(BaseListener listener, Object data, String monitorID, String dataSource, MonitorConfig config)
    {
        super(listener, data, monitorID, dataSource, config);
        this.dataSource = dataSource;
        WatcherConfig wc = config.getWatcherConfig();
        if( wc instanceof DatabaseWatcherConfig)
        {
            dbWatcher = (DatabaseWatcherConfig)wc;
        }
    }

    @Override
    public void sendCompleted(Object obj)
    {
        super.sendCompleted(obj);
        // Runs after super.sendCompleted, so the parent has already handled the object before any
        // other type is rejected with IllegalArgumentException.
        verifyInstanceType(obj);
        
        TimbradoStub.CFDICertificacion response = (TimbradoStub.CFDICertificacion)obj;
        log.debug("Request: " + response.getStatus() + " " + response.getMensaje());
        
        // A request-level failure ends here without touching the database.
        if(response.getStatus() != ERPTimbradoSender.Estatus_Timbrado.REQUEST_CORRECTO.val)
        {
            return;
        }
        
        TimbradoStub.CFDIResultadoCertificacion[] resultados = response.getResultados();
        // Only the first result is checked and stored; any further results are ignored.
        TimbradoStub.CFDIResultadoCertificacion result = resultados[0];
        
        if(result.getStatus() != ERPTimbradoSender.Estatus_Timbrado.VALIDACION_CORRECTO.val)
        {
            return;
        }
        
        InputStream dataStream = null;
        Reader dataReader = null;
        Connection conn = null;
        try
        {
            // The configured SQL takes four parameters in this order: the XML, ids[0], ids[1] and
            // ids[2] as an integer.
            String insert = dbWatcher.getSendCompleted();
            conn = ODBCHelper.doConnection(dbWatcher.getDriver(), dbWatcher.getUrl(), dbWatcher.getUser(), dbWatcher.getPass());
            PreparedStatement pstm = conn.prepareStatement(insert);
            DataHandler dataHandler = result.getCfdiTimbrado();
            dataStream = dataHandler.getInputStream();
            // Incremented after each bind, so the four values land in positions 1 to 4 in both
            // branches.
            int paramIdx = 1;   
            // The third part goes through getInt, so a non-numeric value is stored as -1 rather
            // than aborting the insert.
            String[] ids = dataSource.split("_");
            
            // A global switch chooses between streaming the XML as a character stream and binding
            // it as one string.
            if(ERPClientAppLauncher.useCharString)
            {
                // The stream is read in full only to learn its length in characters, then reset so the
                // reader starts again from the beginning; this relies on the stream supporting
                // reset.
                byte[] xmlTimbradoData = IOUtils.toByteArray(dataStream);
                dataStream.reset();
                dataReader = new InputStreamReader(dataStream);

                log.debug("USING charString to store XMLTimbrado");
                // The length given is the number of chars from decoding the bytes with the
                // platform charset, the same charset the InputStreamReader uses.
                pstm.setCharacterStream(paramIdx++, dataReader, new String(xmlTimbradoData).length());
                pstm.setString(paramIdx++, ids[0]);
                pstm.setString(paramIdx++, ids[1]);
                pstm.setInt(paramIdx++, getInt(ids[2]));
            }
            else
            {
                log.debug("Storing XMLTimbrado as string");
                dataReader = new InputStreamReader(dataStream);
                // Reads the whole XML into memory with the platform default charset before binding
                // it.
                pstm.setString(paramIdx++, IOUtils.toString(dataReader));
                pstm.setString(paramIdx++, ids[0]);
                pstm.setString(paramIdx++, ids[1]);
                pstm.setInt(paramIdx++, getInt(ids[2]));
            }
            
            log.debug("Executing Update, UnicID = " + dataSource);
            pstm.executeUpdate();
        }
        catch (SQLException e)
        {
            // SQL and I/O failures are logged as errors; no row is written and nothing
            // is thrown to the caller.
            log.error("Error mientras se almacenaba el XML timbrado.", e);
            return;
        }
        catch (IOException e)
        {
            log.error("Error mientras se almacenaba el XML timbrado.", e);
            return;
        }
        finally
        {
            // Close failures are swallowed so that the connection below is still released.
            try
            {
                if(dataReader != null)
                {
                    dataReader.close();
                }
                if(dataStream != null)
                {
                    dataStream.close();
                }
            }
            catch(Exception e)
            {}
            // Reached with conn still null when doConnection itself threw.
            ODBCHelper.releaseDBConnection(conn);
        }
    }
    
    /**
     * Parses an id part, logging a non-numeric value and returning -1 in its place; for example
     * "12" gives 12 and "x" gives -1.
     */
    private int getInt(String toInt)
    {
        try
        {
            return Integer.parseInt(toInt);
        }
        catch(NumberFormatException e)
        {
            log.error("Error al interpretar el valor " + toInt + " como número.");
            return -1;
        }
    }
    
    /**
     * Lets the cast in sendCompleted go ahead only for a CFDICertificacion; a null obj fails on
     * getClass with a NullPointerException instead.
     */
    private void verifyInstanceType(Object obj) throws IllegalArgumentException
    {
        if (!(obj instanceof TimbradoStub.CFDICertificacion))
        {
            throw new IllegalArgumentException( "Se esperaba " + TimbradoStub.CFDICertificacion.class + " pero se obtuvo " + obj.getClass());
        }
    }
}
