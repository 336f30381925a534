package com.solucionfactible.cmd;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Interpreta los argumentos de la línea de comandos. Cada opción se reconoce por su forma corta o
 * larga; las opciones con valor toman el argumento siguiente salvo que éste sea otra opción. Si una
 * opción se repite, vale la última. Los argumentos que no son opciones se ignoran.
 */
public class CommandHandler {

    private final Set<SwitchName> switches = EnumSet.noneOf(SwitchName.class);
    private final Map<CommandName, Command> commands = new EnumMap<CommandName, Command>(CommandName.class);

    public CommandHandler(String[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            SwitchName sw = findSwitch(arg);
            if (sw != null) {
                switches.add(sw);
                continue;
            }
            CommandName cmd = findCommand(arg);
            if (cmd != null) {
                String value = null;
                if (i + 1 < args.length && !isOption(args[i + 1])) {
                    value = args[++i];
                }
                commands.put(cmd, new Command(arg, value));
            }
        }
    }

    /**
     * @return true si la opción apareció en la línea de comandos
     */
    public boolean getCommand(SwitchName name) {
        return switches.contains(name);
    }

    /**
     * @return la opción con su valor, o null si no apareció
     */
    public Command getCommand(CommandName name) {
        return commands.get(name);
    }

    private static boolean isOption(String arg) {
        return findSwitch(arg) != null || findCommand(arg) != null;
    }

    private static SwitchName findSwitch(String arg) {
        for (SwitchName s : SwitchName.values()) {
            if (s.matches(arg)) {
                return s;
            }
        }
        return null;
    }

    private static CommandName findCommand(String arg) {
        for (CommandName c : CommandName.values()) {
            if (c.matches(arg)) {
                return c;
            }
        }
        return null;
    }
}
