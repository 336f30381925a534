package com.solucionfactible.cmd;

/**
 * Opciones de línea de comandos que no llevan valor: basta con que aparezcan para activarse.
 */
public enum SwitchName {

    CMD_DEBUG("-d", "--debug"),
    CMD_CONSOLE("-c", "--console"),
    CMD_HELP("-h", "--help"),
    CMD_CLEAN(null, "--clean"),
    CMD_LOG_STATIC_DATE("-lsd", "--log-static-date");

    private final OptionFlags flags;

    SwitchName(String shortFlag, String longFlag) {
        flags = new OptionFlags(shortFlag, longFlag);
    }

    boolean matches(String arg) {
        return flags.matches(arg);
    }

    /**
     * El texto de la opción tal como se escribe en la consola, por ejemplo "-d/--debug".
     */
    @Override
    public String toString() {
        return flags.toString();
    }
}
