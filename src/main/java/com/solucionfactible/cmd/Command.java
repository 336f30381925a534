package com.solucionfactible.cmd;

/**
 * Una opción con valor leída de la línea de comandos.
 */
public class Command {

    private final String name;
    private final String value;

    Command(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * La opción tal como se escribió, por ejemplo "-p" o "--port".
     */
    public String getName() {
        return name;
    }

    /**
     * El argumento que seguía a la opción, o null si no tenía valor (por ejemplo "--create-config"
     * al final de la línea o seguido de otra opción).
     */
    public String getValue() {
        return value;
    }
}
