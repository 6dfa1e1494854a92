// Stand-in for the Minecraft server's online players (CraftBukkit's CraftPlayer).
package standin;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final StandInInventory inventory;
    private final Location location;
    private volatile StandInInventoryView openView;
    private volatile boolean online = true;
    private boolean closing;
    // Printing state, used by the server once a tick.
    private boolean viewOpened;
    private List<String> lastListing;

    public StandInPlayer(StandInServer server, String name, UUID uuid, boolean playedBefore, World world) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.playedBefore = playedBefore;
        this.inventory = new StandInInventory(null, InventoryType.PLAYER, 36, "container.inventory");
        this.location = new Location(world, 0.5, 64, 0.5);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOffline() {
        online = false;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n"))
            server.outputSink().print(name + " <- " + line);
    }

    @Override
    public void sendMessage(String[] messages) {
        for (String message : messages)
            sendMessage(message);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(name, node);
    }

    @Override
    public boolean isOp() {
        // Always false, unlike CraftPlayer, which reports whether the player is on the server's
        // operator list.
        return false;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventoryView view = openView;
        // With no container open, the view has the 36-slot player inventory as both top and
        // bottom, whereas the server's default view has the player's crafting grid on top.
        return view != null ? view : new StandInInventoryView(inventory, inventory, this);
    }

    // The view of an opened container, or null when only the player's own inventory is shown.
    StandInInventoryView getOpenContainer() {
        return openView;
    }

    @Override
    public InventoryView openInventory(Inventory toOpen) {
        if (openView != null)
            closeView(false);
        // No InventoryOpenEvent is fired before the view is set, unlike the server, where
        // listeners can cancel that event and keep the inventory from opening.
        StandInInventoryView view = new StandInInventoryView(toOpen, inventory, this);
        if (toOpen instanceof StandInInventory)
            ((StandInInventory) toOpen).addViewer(this);
        synchronized (this) {
            openView = view;
            viewOpened = true;
        }
        return view;
    }

    @Override
    public void closeInventory() {
        if (openView != null)
            closeView(true);
    }

    private void closeView(boolean print) {
        StandInInventoryView view = openView;
        if (closing)
            return;
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        if (view.getTopInventory() instanceof StandInInventory)
            ((StandInInventory) view.getTopInventory()).removeViewer(this);
        synchronized (this) {
            if (openView == view) {
                openView = null;
                viewOpened = false;
                lastListing = null;
                if (print)
                    server.outputSink().print(name + " inv closed");
            }
        }
    }

    // Once a tick: prints the open inventory if it was opened or changed since the last tick.
    synchronized void printInventoryIfChanged() {
        StandInInventoryView view = openView;
        if (view == null || !(view.getTopInventory() instanceof StandInInventory))
            return;
        List<String> listing = ((StandInInventory) view.getTopInventory()).listing(name);
        if (viewOpened || !listing.equals(lastListing)) {
            viewOpened = false;
            lastListing = listing;
            for (String line : listing)
                server.outputSink().print(line);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInPlayer && uuid.equals(((StandInPlayer) obj).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
