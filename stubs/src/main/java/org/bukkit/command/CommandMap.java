// Stand-in for the Bukkit API: org.bukkit.command.CommandMap.
package org.bukkit.command;

public interface CommandMap {

    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);

    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;
}
