package s.f.util;

/**
 * Utilerías de cadenas usadas al leer la configuración y los parámetros.
 */
public class Utils {

    /**
     * @return la cadena sin espacios al inicio ni al final; null se vuelve ""
     */
    public static String cleanString(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * @return true si el parámetro no es null y tiene algo más que espacios
     */
    public static boolean isParameterValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
