// Stand-in for the Minecraft server's console command sender.
package standin;

import org.bukkit.command.ConsoleCommandSender;

public class StandInConsoleSender implements ConsoleCommandSender {

    private final StandInOutput output;

    public StandInConsoleSender(StandInOutput output) {
        this.output = output;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n"))
            output.print("CONSOLE <- " + line);
    }

    @Override
    public void sendMessage(String[] messages) {
        for (String message : messages)
            sendMessage(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        // Grants every node, unlike the server's console, which denies nodes whose default is
        // false.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
