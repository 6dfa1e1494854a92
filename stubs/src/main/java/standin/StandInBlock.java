// Stand-in for the Minecraft server's blocks (CraftBukkit's CraftBlock): a position in the world.
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public BlockState getState() {
        // Only signs get their own state here; the server also has special states for other
        // blocks, such as chests.
        Material type = getType();
        if (StandInWorld.isSign(type))
            return new StandInSign(this, type, world.getLines(x, y, z));
        return new StandInBlockState(this, type);
    }

    @Override
    public World getWorld() {
        return world;
    }

    StandInWorld getStandInWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean breakNaturally() {
        // Only sets air; the server also drops the block's items.
        if (getType() == Material.AIR)
            return false;
        setType(Material.AIR);
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StandInBlock))
            return false;
        StandInBlock other = (StandInBlock) obj;
        return world.equals(other.world) && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + getType() + " at " + x + "," + y + "," + z + "}";
    }
}
