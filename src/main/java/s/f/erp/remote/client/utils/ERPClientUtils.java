/*
 * Static helpers for the ERP remote client: trimming, defaulting and shortening strings, SHA-1 hex
 * digests, log message and date formatting, reading a leading three-digit status such as "[621]"
 * from a message, stripping SMTP connection keys from mail properties, checking email syntax and
 * ending the process. The methods do not call each other except the two getSha1Sum overloads, and
 * the only state they share is the logger and a date formatter built on first use.
 */
package s.f.erp.remote.client.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import s.f.erp.remote.client.CONFIG;
import s.f.util.Utils;

public class ERPClientUtils {

    private static SimpleDateFormat logDateFormat = null;
    private static Logger           logger        = Logger.getLogger(ERPClientUtils.class);

    /**
     * A null object becomes the empty string; anything else is converted with toString and trimmed
     * at both ends.
     */
    public static String cleanString(Object obj) {
        if (obj == null) {
            return "";
        }

        String text = obj.toString();
        return text.trim();
    }

    /**
     * The database shutdown runs first and any exception from it is swallowed, and System.exit
     * sits in finally so the process ends whether or not the shutdown succeeds.
     */
    public static void exitApp() {
        try {
            CONFIG.shutdownDB();
        }
        catch (Exception e) {}
        finally {
            System.exit(0);
        }
    }

    /**
     * Null counts as empty, and an empty value gives way to defaultValue unless that is null; no
     * trimming is done, so " " is returned as is. Example: (null, "x") gives "x", ("", null) gives
     * "".
     */
    public static String cleanString(String value, String defaultValue) {
        value = value == null ? "" : value;
        return value.isEmpty() && defaultValue != null ? defaultValue : value;
    }

    /**
     * Only the first character is upper-cased; a null text throws on length(). "abc" gives "Abc",
     * and "Abc" is returned as the same instance.
     */
    public static String capitalize(String text) {
        if (text.length() == 0) {
            return text;
        }

        char first = text.charAt(0);
        char capitalized = Character.toUpperCase(first);
        return (first == capitalized) ? text : capitalized + text.substring(1);
    }

    /**
     * The whole stream is read into memory, and the stream is closed in finally whether reading
     * succeeds or throws.
     */
    public static byte[] getBytes(DataHandler dataHandler) throws IOException {
        InputStream is = null;
        byte[] buff = null;
        try {
            is = dataHandler.getInputStream();
            buff = IOUtils.toByteArray(is);
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return buff;
    }

    /**
     * Example: (404, "a.xml", "msg") gives "a.xml -- 404 - msg".
     */
    public static String format(int status, String fileName, String msg) {
        return String.format("%s -- %s - %s", fileName, status, msg);
    }

    public static String format(String fileName, String msg) {
        return String.format("%s -- %s", fileName, msg);
    }

    public static String formatDate(Date d) {
        // The formatter is created on the first call and reused by every later call.
        if (logDateFormat == null) {
            logDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        }
        return logDateFormat.format(d);
    }

    /**
     * Hashes the UTF-8 bytes of data.toString(), so a null data throws NullPointerException; null
     * is returned only if UTF-8 is unavailable.
     */
    public static String getSha1Sum(Object data) {
        try {
            byte[] bytes = data.toString().getBytes("UTF-8");
            return getSha1Sum(bytes);
        } catch (UnsupportedEncodingException e) {
            logger.warn("Error al obtener el SHA1 de Object", e);
            return null;
        }
    }

    public static String getSha1Sum(byte[] data)  {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(data);
            // Signum 1 makes the digest a positive number, and toString(16) drops leading zeros,
            // so the hex string can be shorter than 40 characters.
            return new BigInteger(1, md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            logger.warn("No se encontró el algoritmo SHA1 para diferenciar los archivos enviados.", e);
            return null;
        }
    }

    /**
     * Longer strings keep maxLenght characters plus "...", so the result can be maxLenght + 3
     * long. Example: ("abcdef", 3) gives "abc...".
     */
    public static String chunkString(String str, int maxLenght) {
        if (str == null) {
            return null;
        }
        if (str.length() > maxLenght) {
            str = str.substring(0, maxLenght) + "...";
        }
        return str;
    }

    public static String toCleanString(Object[] values) {
        if (values == null) {
            return "";
        }
        // Arrays.toString gives "[a, b]"; the character class strips brackets, '|' characters and
        // all whitespace, including whitespace inside the values, giving "a,b".
        String ret = Arrays.toString(values).replaceAll("[\\[|\\]|\\s]", "");
        return ret;
    }

    public static synchronized String getTime() {
        Date now = new Date();
        Timestamp timestamp = new Timestamp(now.getTime());

        return timestamp.toString();
    }

    /**
     * Exactly three digits in square brackets at the very start of the text.
     */
    private final static Pattern extractStatusPattern = Pattern.compile("^\\[([0-9]{3})\\]");

    /**
     * Returns null for a null message or one without the prefix. Example: "[621] Error..." gives
     * 621, while "Error [621]" gives null because the pattern is anchored at the start.
     */
    public static Integer extractStatus(String mensaje) {
        Integer status = null;
        if (mensaje == null) {
            return status;
        }
        Matcher matcher = extractStatusPattern.matcher(mensaje);
        if (mensaje != null && matcher.find()) {
            try {
                status = Integer.parseInt(matcher.group(1));
            } catch (Exception e) {
                logger.debug("Error al extraer estatus desde un mensaje", e);
            }
        }
        return status;
    }

    /**
     * Runs extractStatus on a sample message and prints 621.
     */
    public static void main(String[] args) {
        String message = "[621] Error al leer el folio del comprobanteEl dato <?xml version=\"1.0\" encoding=\"UTF-8\"?> no es un número de folio válido.\n"
            + "El RFC  no es válido. No es un RFC válido.\n"
            + "No se ha especificado el nombre del cliente.\n"
            + "No se ha especificado el país de la dirección fiscal del cliente.\n"
            + "El concepto no es válido.\n"
            + "El dato  no es una cantidad válida.\n"
            + "El dato  no es un precio válido.";
        System.out.println(extractStatus(message));
    }

    /**
     * Returns a copy of the given properties without the smtps and smtp user, password, host and
     * port keys; the given object is left as it is.
     */
    public static Properties removeBasicProperties(Properties localProps) {
        localProps = (Properties) localProps.clone();
        String[] sec = {"mail.smtps.user", "mail.smtps.password", "mail.smtps.host", "mail.smtps.port"};
        String[] nonSecure = {"mail.smtp.user", "mail.smtp.password", "mail.smtp.host", "mail.smtp.port"};

        for(String p : sec) {
            localProps.remove(p);
        }
        for(String p : nonSecure) {
            localProps.remove(p);
        }

        return localProps;
    }

    private static final Pattern emailPattern = Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?");
    public static boolean isEmailValid(String email) {
        // The pattern is tried only when this check passes; otherwise the answer is false.
        if(Utils.isParameterValid(email)) {
            return emailPattern.matcher(email).matches();
        }
        return false;
    }
}
