// Stand-in for the Minecraft server's block states (CraftBukkit's CraftBlockState): a snapshot of a block.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class StandInBlockState implements BlockState {

    protected final StandInBlock block;
    protected final Material type;

    public StandInBlockState(StandInBlock block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public World getWorld() {
        return block.getWorld();
    }

    @Override
    public int getX() {
        return block.getX();
    }

    @Override
    public int getY() {
        return block.getY();
    }

    @Override
    public int getZ() {
        return block.getZ();
    }

    @Override
    public boolean update() {
        return update(false);
    }

    // The block must still be of this type unless forced; a forced update sets the type back.
    @Override
    public boolean update(boolean force) {
        if (block.getType() != type) {
            if (!force)
                return false;
            block.setType(type);
        }
        return true;
    }
}
