package s.f.util;

/**
 * Obtiene un mensaje legible de una excepción.
 */
public class ExceptionHandler {

    /**
     * @return el mensaje de la excepción; si no tiene, el de su causa; si tampoco, el nombre de la
     *         clase de la excepción
     */
    public static String getMsg(Exception e) {
        if (e == null) {
            return "";
        }
        Throwable t = e;
        while (t != null) {
            String msg = t.getLocalizedMessage();
            if (msg != null && !msg.trim().isEmpty()) {
                return msg;
            }
            t = t.getCause();
        }
        return e.getClass().getName();
    }
}
