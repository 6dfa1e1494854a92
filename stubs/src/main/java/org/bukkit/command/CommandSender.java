// Stand-in for the Bukkit API: org.bukkit.command.CommandSender.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    void sendMessage(String[] messages);

    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
