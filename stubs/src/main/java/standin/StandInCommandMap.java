// Stand-in for the Minecraft server's command map (CraftBukkit's SimpleCommandMap).
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public class StandInCommandMap implements CommandMap {

    private final Map<String, Command> knownCommands = new LinkedHashMap<>();

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + name, command);
        boolean registered = knownCommands.putIfAbsent(name, command) == null;
        for (String alias : command.getAliases()) {
            String label = alias.toLowerCase(Locale.ROOT).trim();
            knownCommands.put(prefix + ":" + label, command);
            knownCommands.putIfAbsent(label, command);
        }
        // Returns without calling command.register(this), unlike SimpleCommandMap, which does so
        // after storing the labels, so the command itself does not record that it belongs to this
        // map.
        return registered;
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized void clearCommands() {
        knownCommands.clear();
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] words = commandLine.split(" ");
        if (words.length == 0 || words[0].isEmpty())
            return false;
        String label = words[0].toLowerCase(Locale.ROOT);
        Command command = getCommand(label);
        if (command == null)
            return false;
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + command.getName(), e);
        }
        return true;
    }
}
