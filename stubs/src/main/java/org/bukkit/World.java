// Stand-in for the Bukkit API: org.bukkit.World.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World {

    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);
}
