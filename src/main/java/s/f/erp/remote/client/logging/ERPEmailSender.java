/*
 * Sends one plain-text email through JavaMail and reports whether it went out, as a Callable so it
 * can run on an executor. The recipients, secure flag and mail properties come from the
 * constructor. The sender, password and host are taken from the mail.smtp.* or mail.smtps.*
 * properties on the first send when unset, then stay in their fields. call checks the body, runs
 * sendEmail and returns the sent flag, while getDestinatarios drops invalid addresses with a
 * warning. main is a manual test that sends one message on a single-thread executor.
 */
package s.f.erp.remote.client.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.utils.ERPClientUtils;
import s.f.util.InvalidDataException;

public class ERPEmailSender implements Callable<Object>
{
    /**
     * from, pass and host start null and are filled from props on the first send; later sends
     * reuse them.
     */
    String protocol, from = null, pass = null, host = null;
    /**
     * When set, tempPara replaces para for the next send, and getDestinatarios then clears it.
     */
    String para[], tempPara[];
    /**
     * sent records whether any send on this instance succeeded, and call returns it.
     */
    boolean secure, sent = false;
    Properties props;
    String mailBody, subject;
    Logger log = Logger.getLogger(ERPEmailSender.class);

    public ERPEmailSender(String[] para, boolean secure, Properties props, String mailBody)
    {
        this.para = para;
        this.props = props;
        this.secure = secure;
        this.mailBody = mailBody;
        // The protocol picks the property prefix and the transport: "smtps" when secure, else "smtp".
        this.protocol = (secure ? "smtps" : "smtp");
        // The default subject when none is given.
        this.subject = "SFERPClient Log";
    }
    
    public ERPEmailSender(String[] para, boolean secure, Properties props, String mailBody, String subject)
    {
        this.protocol = secure ? "smtps" : "smtp";
        this.para = para;
        this.secure = secure;
        this.props = props;
        this.mailBody = mailBody;
        this.subject = subject;
    }
    
    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    public void setHost(String host)
    {
        this.host = host;
    }
    
    public void setFrom(String from)
    {
        this.from = from;
    }
    
    public void setMailBody(String mailBody)
    {
        this.mailBody = mailBody;
    }
    
    public void setPass(String pass)
    {
        this.pass = pass;
    }

    /**
     * Fills in missing credentials, builds the message and sends it. A MessagingException is
     * logged and leaves sent unchanged.
     */
    private void sendEmail(String emailContent)
    {
        try
        {
            if(from == null)
            {
                // For example, with protocol "smtps" this reads mail.smtps.user.
                from = props.getProperty(String.format("mail.%s.user", protocol));
            }
            if(pass == null)
            {
                pass = props.getProperty(String.format("mail.%s.password", protocol));
            }
            if(host == null)
            {
                host = props.getProperty(String.format("mail.%s.host", protocol));
            }
            
            // A new Session for each send, whose authenticator reads the current from and pass
            // fields.
            Session session = getSession();
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.addRecipients(Message.RecipientType.TO, getDestinatarios());
            message.setSubject(subject);
            message.setText(emailContent);    
            message.setSentDate(new Date());         
            // Sent through the configured protocol, which reads the mail.<protocol>.* settings.
            Transport transport = session.getTransport(protocol);
            try
            {
                transport.connect(host, null, null);
                transport.sendMessage(message, message.getAllRecipients());
            }
            finally
            {
                // Closed even when sendMessage throws.
                transport.close();
            }
            // Logs the constructor's list even when tempPara supplied the recipients for this
            // send.
            log.info("Se ha enviado un correo electrónico a " + Arrays.toString(para));
            // Set only after the send returns; it is never reset to false.
            sent = true;
        }
        catch (MessagingException e)
        {
            log.error("Ha ocurrido un error al enviar el correo con mensajes de log.");
            log.error("Ha ocurrido un error al enviar el correo con mensajes de log.", e);
        }
    }

    private Session getSession()
    {
        return Session.getInstance(props, new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(from, pass);
            }
        });
    }
    
    /**
     * Builds the recipient array from tempPara when it is set, otherwise from para. Entries that
     * fail isEmailValid or InternetAddress parsing are skipped with a warning, so three entries
     * with one rejected give a two-element array. The method returns null when none are valid, and
     * it clears tempPara so later sends go back to para.
     */
    private Address[] getDestinatarios()
    {
        Address[] dests = null;
        ArrayList<Address> auxEmail = new ArrayList<Address>();
        if(tempPara != null)
        {
            for(int i = 0; i < tempPara.length; i++)
            {
                String m = tempPara[i];
                try
                {
                    if(!ERPClientUtils.isEmailValid(m)) throw new Exception();
                    auxEmail.add(new InternetAddress(m));
                }
                catch (Exception e)
                {
                    log.warn("La dirección de correo '" + m + "' no es válida.");
                }
            }
        }
        else
        {
            for(int i = 0; i < para.length; i++)
            {
                String m = para[i];
                try
                {
                    if(!ERPClientUtils.isEmailValid(m)) throw new Exception();
                    auxEmail.add(new InternetAddress(m));
                }
                catch (Exception e)
                {
                    log.warn("La dirección de correo '" + m + "' no es válida.");
                }
            }
        }

        if(!auxEmail.isEmpty())
        {
            dests = new InternetAddress[auxEmail.size()];
            for(int i = 0; i < auxEmail.size(); i++)
            {
                dests[i] = auxEmail.get(i);
            }
        }
        tempPara = null;
        return dests;
    }
    
    public static void main(String[] args) throws Exception
    {
        BasicConfigurator.configure();
        Properties props = new Properties();
        props.put("mail.smtp.host", "smtp.gmail.com");
        props.put("mail.smtp.socketFactory.port", "465");
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", "465");
        props.put("mail.smtp.user", "sender@mail.example");
        props.put("mail.smtp.password", "PASSWORD");
        
        ERPEmailSender s = new ERPEmailSender(new String[]{"recipient@mail.example"}, false, props, "TESTING");
        // get() waits for the send to finish; shutdown in finally lets the JVM exit.
        ExecutorService executor = Executors.newScheduledThreadPool(1);
        try
        {
            executor.submit(s).get();
        }
        finally
        {
            executor.shutdown();
        }
    }

    /**
     * A null body throws InvalidDataException before anything is sent, while an empty body is
     * still sent. Any exception from sendEmail is swallowed, so the caller sees only the boolean.
     */
    @Override
    public Boolean call() throws Exception
    {
        if(mailBody == null)
        {
            throw new InvalidDataException("No se ha ingresado un mensaje para enviar.");
        }
        try
        {
            sendEmail(mailBody);
        }
        catch(Exception e)
        {}
        // True if this send or any earlier send on the instance succeeded.
        return sent;
    }
}
