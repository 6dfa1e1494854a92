// Stand-in for the Bukkit API: org.bukkit.block.BlockState (a snapshot of a block).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {

    Block getBlock();

    Material getType();

    Location getLocation();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    boolean update();

    boolean update(boolean force);
}
