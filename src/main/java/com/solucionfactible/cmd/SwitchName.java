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

    private final String shortFlag;
    private final String longFlag;

    SwitchName(String shortFlag, String longFlag) {
        this.shortFlag = shortFlag;
        this.longFlag = longFlag;
    }

    /**
     * Indica si el argumento es una de las formas de esta opción, por ejemplo "-d" o "--debug".
     */
    boolean matches(String arg) {
        return arg.equals(shortFlag) || arg.equals(longFlag);
    }

    /**
     * El texto de la opción tal como se escribe en la consola, por ejemplo "-d/--debug".
     */
    @Override
    public String toString() {
        return shortFlag == null ? longFlag : shortFlag + "/" + longFlag;
    }
}
