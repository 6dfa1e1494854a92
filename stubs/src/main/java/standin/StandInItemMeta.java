// Stand-in for the Minecraft server's item meta (what CraftBukkit gives for ItemStack.getItemMeta()).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public boolean isEmpty() {
        return displayName == null && lore == null;
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StandInItemMeta))
            return false;
        StandInItemMeta other = (StandInItemMeta) obj;
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + "}";
    }
}
