// Stand-in for the Bukkit API: org.bukkit.entity.Player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;

public interface Player extends HumanEntity, OfflinePlayer {

    @Override
    String getName();

    @Override
    UUID getUniqueId();

    boolean performCommand(String command);

    Location getLocation();

    World getWorld();

    String getDisplayName();
}
