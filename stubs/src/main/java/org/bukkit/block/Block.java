// Stand-in for the Bukkit API: org.bukkit.block.Block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {

    Material getType();

    void setType(Material type);

    Location getLocation();

    BlockState getState();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    boolean breakNaturally();
}
