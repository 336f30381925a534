/*
 * Checks that CommandHandler turns an argument array into switches, read as booleans, and
 * commands, read as a name with an optional value. Each option may be given in its short or long
 * form, and every form printed by the enums' toString must parse.
 */
package com.solucionfactible.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CommandHandlerTest {

    @Test
    public void readsSwitchesAndValuesInShortOrLongForm() {
        // The trailing "extra" follows the switch "-d", which still counts as set.
        CommandHandler h = new CommandHandler(new String[] { "--console", "-cf", "/tmp/config.xml", "-p", "9100", "-d", "extra" });

        assertTrue(h.getCommand(SwitchName.CMD_CONSOLE));
        assertTrue(h.getCommand(SwitchName.CMD_DEBUG));
        assertFalse(h.getCommand(SwitchName.CMD_HELP));
        assertEquals("/tmp/config.xml", h.getCommand(CommandName.CMD_CONFIG_FILE).getValue());
        // getName gives the flag as it was typed, here the short "-p".
        assertEquals("-p", h.getCommand(CommandName.CMD_PORT).getName());
        assertEquals("9100", h.getCommand(CommandName.CMD_PORT).getValue());
        // An option missing from the arguments yields null, not a command with an empty value.
        assertNull(h.getCommand(CommandName.CMD_LOG_ROUTE));
    }

    @Test
    public void commandFollowedByAnotherOptionHasNoValue() {
        CommandHandler h = new CommandHandler(new String[] { "--create-config", "--debug" });

        // A command followed by another option, or by nothing at all, keeps a null value instead
        // of taking the next argument.
        assertNull(h.getCommand(CommandName.CMD_CREATE_CONFIG).getValue());
        assertTrue(h.getCommand(SwitchName.CMD_DEBUG));
        assertNull(new CommandHandler(new String[] { "-cc" }).getCommand(CommandName.CMD_CREATE_CONFIG).getValue());
    }

    @Test
    public void everyFlagShownByUsageIsAccepted() {
        for (SwitchName s : SwitchName.values()) {
            // The enum's toString joins its alternative flags with "/", for example "-h/--help".
            // Each part is tried on its own.
            for (String flag : s.toString().split("/")) {
                assertTrue(flag, new CommandHandler(new String[] { flag }).getCommand(s));
            }
        }
        for (CommandName c : CommandName.values()) {
            for (String flag : c.toString().split("/")) {
                // Each command flag gets "v" as the argument that follows it.
                assertEquals(flag, "v", new CommandHandler(new String[] { flag, "v" }).getCommand(c).getValue());
            }
        }
        assertTrue(Arrays.toString(SwitchName.values()).contains("-h/--help"));
        assertTrue(Arrays.toString(CommandName.values()).contains("-cf/--config-file"));
    }
}
