package s.f.erp.remote.client.logging;

import org.apache.log4j.Logger;

import s.f.erp.remote.client.config.EmailLoggingConfig;

/**
 * Buffers log text that is to be emailed, and wakes a waiting thread when the configured capacity
 * is exceeded.
 */
public class ERPMailLogging
{
    int capacity = -1, currentSize = 0;
    StringBuffer mensajes;
    LogStatusType statusToSend;
    EmailLoggingConfig emailLogConfig;
    Thread thread = null;
    ERPEmailSender logEmail = null;
    
    public ERPMailLogging(EmailLoggingConfig config)
    {
        emailLogConfig = config;
        // The configured capacity is in thousands; 5 gives a limit of 5000.
        capacity = config.getCapacity() * 1000;
        statusToSend = config.getStatusToSend();
        mensajes = new StringBuffer();
    }

    public void startCollectingMessages()
    {
        emailLogConfig.getPara();
        emailLogConfig.isSecure();
        emailLogConfig.getProps();
        emailLogConfig.getIntervalMins();
    }
    
    public void stop()
    {
        if(logEmail != null)
        {
            
        }
    }

    /**
     * Reading and clearing happen under the same lock, so no message is lost between the two
     * steps.
     */
    public synchronized String getEmailContent()
    {
        String strReturn = mensajes.toString();
        mensajes.delete(0, mensajes.length());
        return strReturn;
    }

    /**
     * The limit is counted in UTF-8 bytes. On overflow the counter resets, but the buffer keeps
     * its text until getEmailContent is called.
     */
    public synchronized void append(String msg)
    {
        mensajes.append(msg);
        try
        {
            currentSize += msg.getBytes("UTF-8").length;
            if(currentSize > capacity)
            {
                // Legal because the method holds this object's monitor.
                notify();
                currentSize = 0;
            }
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Unless statusToSend is ALL_ISSUES, a non-numeric status drops the message with a warning.
     */
    public synchronized void append(String msg, String strStatus)
    {
        int status = -1;
        boolean doAppend = true;
        
        if(statusToSend != LogStatusType.ALL_ISSUES)
        {
            try
            {
                status = Integer.parseInt(strStatus);
                doAppend = (statusToSend == LogStatusType.getTypeByStatus(status));
            }
            catch(NumberFormatException e)
            {
                doAppend = false;
                Logger.getRootLogger().warn("El valor " + strStatus + " no pudo ser interpretado como un código de estatus válido.");
            }
        }
        if(doAppend)
        {
            mensajes.append(msg);
        }
        // This overload compares the buffer's length in characters, not the byte counter.
        if(mensajes.length() > capacity)
        {
            notify();
        }
    }
}
