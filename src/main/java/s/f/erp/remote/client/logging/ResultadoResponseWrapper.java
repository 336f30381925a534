/*
 * Carries a status code and message as a log message object; the rolling file appender reads the
 * status to decide whether to mail the event, and toString gives text such as "[503] Unavailable".
 */
package s.f.erp.remote.client.logging;

public class ResultadoResponseWrapper
{
    private int status = -1;
    private String mensaje = null;

    public ResultadoResponseWrapper(int status, String mensaje)
    {
        this.status = status;
        this.mensaje = mensaje;
    }
    
    public String getMensaje()
    {
        return mensaje;
    }
    
    public int getStatus()
    {
        return status;
    }
    
    @Override
    public String toString()
    {
        return "[" + status + "] " + mensaje;
    }
}
