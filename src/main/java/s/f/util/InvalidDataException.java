/*
 * Exception that collects error messages by key alongside a source message; callers chain addError
 * or addErrors onto one instance, then read entries by key or as one table.
 */
package s.f.util;

import java.util.Hashtable;
import java.util.Map;

public class InvalidDataException extends Exception {
    private static final long serialVersionUID = -773200542874024149L;
    private Hashtable errors = new Hashtable();
    private String source;

    public InvalidDataException() {
        super();
        this.source = null;
    }

    public InvalidDataException(Exception e) {
        super(ExceptionHandler.getMsg(e));
        source = ExceptionHandler.getMsg(e);
    }

    public InvalidDataException(String msg) {
        super(msg);
        source = msg;
    }

    public InvalidDataException addError(String key, String error) {
        // Hashtable rejects null keys and values, so a null key or error throws
        // NullPointerException; a repeated key replaces the earlier message.
        errors.put(key, error);
        return this;
    }

    public InvalidDataException addErrors(Map errors) {
        this.errors.putAll(errors);
        return this;
    }

    /**
     * Returns the error stored under the given key, or an empty string if there is none.
     */
    public String getError(String key) {
        if (!errors.containsKey(key)) return "";

        return (String) errors.get(key);
    }

    public boolean checkKey(String key) {
        return errors.containsKey(key);
    }

    public String getSource() {
        return source;
    }

    public Hashtable getAllErrors() {
        // Hands back the live table, not a copy, so caller changes alter this exception's errors.
        return errors;
    }

    @Override
    public String toString() {
        StringBuffer msg = new StringBuffer();

        // After the no-argument constructor source is null, so output begins "-->null".
        msg.append("-->" + source);
        msg.append(errors.toString());

        return msg.toString();
    }
}
