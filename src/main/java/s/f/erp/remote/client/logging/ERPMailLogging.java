package s.f.erp.remote.client.logging;

import java.nio.charset.StandardCharsets;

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

    /**
     * Starts the thread that mails the collected lines every interval minutes, or sooner when they
     * exceed the capacity. Nothing is mailed while nothing was collected.
     */
    public void startCollectingMessages()
    {
        final ERPEmailSender sender = new ERPEmailSender(emailLogConfig.getPara(), emailLogConfig.isSecure(), emailLogConfig.getProps(), "");
        logEmail = sender;
        final long interval = emailLogConfig.getIntervalMins() * 60000L;
        thread = new Thread("ERPMailLogging")
        {
            @Override
            public void run()
            {
                boolean running = true;
                while(running)
                {
                    try
                    {
                        waitToSend(interval);
                    }
                    catch(InterruptedException e)
                    {
                        // Stopped: what is left is sent below, then the thread ends.
                        running = false;
                    }
                    send(sender, getEmailContent());
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Stops the thread after it has mailed what is left. Waits at most 30 seconds for that send.
     */
    public void stop()
    {
        if(logEmail != null)
        {
            thread.interrupt();
            try
            {
                thread.join(30000);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            logEmail = null;
        }
    }

    /**
     * Returns when the interval has passed (never, for an interval of 0) or when the collected text
     * exceeds the capacity; append wakes it up.
     */
    private synchronized void waitToSend(long interval) throws InterruptedException
    {
        long end = System.currentTimeMillis() + interval;
        while(mensajes.toString().getBytes(StandardCharsets.UTF_8).length <= capacity)
        {
            long left = end - System.currentTimeMillis();
            if(interval > 0 && left <= 0)
            {
                return;
            }
            wait(interval > 0 ? left : 0);
        }
    }

    /**
     * Called without holding this object's lock, so the sender's own log lines can be collected
     * meanwhile.
     */
    private void send(ERPEmailSender sender, String content)
    {
        if(content.isEmpty())
        {
            return;
        }
        sender.setMailBody(content);
        try
        {
            sender.call();
        }
        catch(Exception e)
        {
            Logger.getRootLogger().error("No se pudo enviar el log por correo", e);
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
