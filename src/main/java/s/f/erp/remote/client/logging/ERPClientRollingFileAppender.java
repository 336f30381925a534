/*
 * A daily rolling file appender whose lines are formatted as date, message and newline. Each event
 * it appends also goes to the application's log window and, while email logging is on, to an
 * ERPMailLogging buffer. doAppend writes the file first, then the window, then the email buffer,
 * and because it is synchronized, events are handled one at a time. turnOnEmailLogging builds and
 * starts the mail collector before it sets the flag that processEmailLogging checks.
 */
package s.f.erp.remote.client.logging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

import s.f.erp.remote.client.ERPClientApp;
import s.f.erp.remote.client.config.EmailLoggingConfig;

public class ERPClientRollingFileAppender extends DailyRollingFileAppender
{
    /**
     * volatile so that a change made by turnOnEmailLogging or turnOffEmailLogging is seen at once
     * by threads that are logging.
     */
    private volatile boolean mailLogging = false;
    private ERPMailLogging mailLog = null;
    private LogStatusType statusType;
    
    public ERPClientRollingFileAppender(File fileLog, boolean staticFileDate) throws IOException
    {
        super(new PatternLayout("%d - %m%n"), fileLog.getAbsolutePath(), ".yyyy-MM-dd", staticFileDate);
    }
    
    @Override
    public synchronized void doAppend(LoggingEvent event)
    {
        super.doAppend(event);
        processVisualLogging(event);
        processEmailLogging(event);
    }
    
    private void processVisualLogging(LoggingEvent event)
    {
        // Only events the head filter accepts reach the window; NEUTRAL counts as rejected here.
        if(Filter.ACCEPT == super.getFilter().decide(event))
        {
            String mensaje = layout.format(event);

            ERPClientApp.getApplication().appendToLogWindow(mensaje);
            
            // Messages containing "(503)" are also copied to the main log, once: not the main log's own lines.
            if(mensaje.contains("(503)") && !event.getRenderedMessage().startsWith("MainLog: "))
            {
                ERPClientApp.getApplication().clientController.addToMainLog(mensaje);
            }
        }
    }

    private void processEmailLogging(LoggingEvent event)
    {
        if(!mailLogging)
        {
            return;
        }
        String mensaje = layout.format(event);
        
        // ALL_ISSUES mails every event. Other types mail only events whose message object is a
        // ResultadoResponseWrapper with a status in that type's range; for example, status 503
        // maps to ALL_ERRORS.
        if(statusType == LogStatusType.ALL_ISSUES)
        {
            mailLog.append(mensaje);
        }
        else if(event.getMessage() instanceof ResultadoResponseWrapper)
        {
            ResultadoResponseWrapper rr = (ResultadoResponseWrapper)event.getMessage();
            int status = rr.getStatus();
            if(statusType == LogStatusType.getTypeByStatus(status))
            {
                mailLog.append(mensaje);
            }
        }
    }

    public void turnOnEmailLogging(EmailLoggingConfig conf)
    {
        statusType = conf.getStatusToSend();
        mailLog = new ERPMailLogging(conf);
        mailLog.startCollectingMessages();
        mailLogging = true;
    }

    public void turnOffEmailLogging()
    {
        // The flag is cleared first, so no new messages reach the collector while it sends what is
        // left and stops.
        mailLogging = false;
        if(mailLog != null)
        {
            mailLog.stop();
        }
    }
}
