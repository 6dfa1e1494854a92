// Stand-in for the Minecraft server's sign block state (CraftBukkit's CraftSign): four lines written by update().
package standin;

import org.bukkit.Material;
import org.bukkit.block.Sign;

public class StandInSign extends StandInBlockState implements Sign {

    private final String[] lines;

    public StandInSign(StandInBlock block, Material type, String[] lines) {
        super(block, type);
        this.lines = lines.clone();
    }

    @Override
    public String[] getLines() {
        return lines;
    }

    @Override
    public String getLine(int index) {
        return lines[index];
    }

    @Override
    public void setLine(int index, String line) {
        lines[index] = line;
    }

    @Override
    public boolean update(boolean force) {
        if (!super.update(force))
            return false;
        // Storing the lines here also prints them to the server's output sink, which CraftSign's
        // update does not do.
        block.getStandInWorld().setLines(block.getX(), block.getY(), block.getZ(), lines);
        return true;
    }
}
