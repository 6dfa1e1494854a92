// Stand-in for the Minecraft server's offline players (CraftBukkit's CraftOfflinePlayer).
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;

    public StandInOfflinePlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.isKnown(uuid);
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public boolean equals(Object obj) {
        // Never equal to a Player here, while CraftOfflinePlayer treats any OfflinePlayer with the
        // same UUID, online players included, as equal.
        return obj instanceof OfflinePlayer && !(obj instanceof Player) && uuid.equals(((OfflinePlayer) obj).getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "OfflinePlayer{name=" + name + "}";
    }
}
