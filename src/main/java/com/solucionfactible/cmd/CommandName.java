package com.solucionfactible.cmd;

/**
 * Opciones de línea de comandos que llevan un valor en el argumento siguiente, por ejemplo
 * "--port 9100".
 */
public enum CommandName {

    CMD_PORT("-p", "--port"),
    CMD_PROXY_USER("-pu", "--proxy-user"),
    CMD_PROXY_PASS("-pp", "--proxy-pass"),
    CMD_CREATE_CONFIG("-cc", "--create-config"),
    CMD_CONFIG_FILE("-cf", "--config-file"),
    CMD_LOG_ROUTE("-lr", "--log-route");

    private final OptionFlags flags;

    CommandName(String shortFlag, String longFlag) {
        flags = new OptionFlags(shortFlag, longFlag);
    }

    boolean matches(String arg) {
        return flags.matches(arg);
    }

    /**
     * El texto de la opción tal como se escribe en la consola, por ejemplo "-p/--port".
     */
    @Override
    public String toString() {
        return flags.toString();
    }
}
