/*
 * Sends notification emails and reads their recipients from a CFDI XML's addenda.
 * sendNotificacionEmail wraps an ERPEmailSender in a RetryingFutureTask and submits it to a pool
 * of ten threads owned by the controller. getDestinatariosFromAddendaOLD parses a file with JDOM
 * and collects the email attribute of each DireccionNotifica element. An empty recipient list only
 * produces a warning.
 */
package s.f.erp.remote.client.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import s.f.erp.remote.client.utils.RetryingFutureTask;
import s.f.util.InvalidDataException;
import s.f.util.xml.XMLUtils;

public class ERPNotificationsController
{
    boolean notificaComplemento = false;
    boolean secure;
    Properties props;
    ExecutorService executorService;
    static String notificaXSD = "./s.f.erp/Notifica.xsd";
    static Logger log = Logger.getLogger(ERPNotificationsController.class);
    
    public ERPNotificationsController(boolean secure, Properties props)
    {
        this.secure = secure;
        this.props = props;
        this.executorService = Executors.newFixedThreadPool(10);
    }

    public void sendNotificacionEmail(String[] destinatarios, String subject, String mensaje)
    {
        log.debug("Enviando correo de notificación");
        // A null or empty list is only logged, and nothing is queued.
        if(destinatarios != null && destinatarios.length > 0)
        {
            ERPEmailSender logEmail = new ERPEmailSender(destinatarios, secure, props, mensaje, subject);
            // The task is given the same executor and 10 as its retry setting; how these are used
            // is defined in RetryingFutureTask.
            executorService.submit(new RetryingFutureTask(executorService, logEmail, 10));
        }
        else
        {
            Logger.getRootLogger().warn("No se encontraron correos para envío de notificación en addenda Notifica");
        }
    }

    /**
     * Returns the email attribute of each DireccionNotifica under Addenda and then
     * ComprobanteFiscalDigital, in document order; an entry without the attribute becomes null. It
     * returns null when the file cannot be read, an element along the path is missing, or there
     * are no such entries.
     */
    public static String[] getDestinatariosFromAddendaOLD(File file)
    {
        String[] destinatarios = null;
        Document doc;
        try
        {
            doc = XMLUtils.loadXML(new FileInputStream(file));
            Element root = doc.getRootElement();
            Element addenda = root.getChild("Addenda", root.getNamespace());
            // The prefix and URI must match the document's namespace for getChild to find the
            // element.
            Namespace ns2 = Namespace.getNamespace("sferp", "http://www.solucionfactible.com/cfd/comprobante");
            Element sferpAddenda = addenda.getChild("ComprobanteFiscalDigital", ns2);
            List emailDirs = sferpAddenda.getChildren("DireccionNotifica", ns2);
            
            if(!emailDirs.isEmpty())
            {
                destinatarios = new String[emailDirs.size()];
                for(int i = 0; i < emailDirs.size(); i++)
                {
                    Element dirNotifica = (Element)emailDirs.get(i);
                    String email = dirNotifica.getAttributeValue("email");
                    destinatarios[i] = email;
                }
            }
        }
        catch (InvalidDataException e)
        {
            String msg = "No se pudo cargar el archivo " + file + " para leer la Addenda Notifica para obtener las direcciones de correo.";
            Logger.getLogger(ERPNotificationsController.class).warn(msg, e);
        }
        catch (FileNotFoundException e)
        {
            String msg = "No se encontro el archivo " + file + " cuando se intentaba leer en busca de Addenda Notifica para obtener las direcciones de correo.";
            Logger.getRootLogger().warn(msg);
        }
        catch(NullPointerException e)
        {
            Logger.getRootLogger().debug("NullPointerException " + file + " cuando se intentaba leer en busca de Addenda Notifica para obtener las direcciones de correo.");
        }
        return destinatarios;
    }
}
