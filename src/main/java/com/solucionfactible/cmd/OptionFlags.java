package com.solucionfactible.cmd;

/**
 * Las formas corta y larga de una opción de línea de comandos; la corta puede faltar.
 */
final class OptionFlags {

    private final String shortFlag;
    private final String longFlag;

    OptionFlags(String shortFlag, String longFlag) {
        this.shortFlag = shortFlag;
        this.longFlag = longFlag;
    }

    /**
     * Indica si el argumento es una de las formas de la opción, por ejemplo "-d" o "--debug".
     */
    boolean matches(String arg) {
        return arg.equals(shortFlag) || arg.equals(longFlag);
    }

    /**
     * El texto de la opción tal como se escribe en la consola, por ejemplo "-p/--port" o "--clean".
     */
    @Override
    public String toString() {
        return shortFlag == null ? longFlag : shortFlag + "/" + longFlag;
    }
}
