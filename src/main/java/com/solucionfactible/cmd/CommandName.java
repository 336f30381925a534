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

    private final String shortFlag;
    private final String longFlag;

    CommandName(String shortFlag, String longFlag) {
        this.shortFlag = shortFlag;
        this.longFlag = longFlag;
    }

    boolean matches(String arg) {
        return arg.equals(shortFlag) || arg.equals(longFlag);
    }

    /**
     * El texto de la opción tal como se escribe en la consola, por ejemplo "-p/--port".
     */
    @Override
    public String toString() {
        return shortFlag + "/" + longFlag;
    }
}
