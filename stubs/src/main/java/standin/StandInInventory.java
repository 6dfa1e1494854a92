// Stand-in for the Minecraft server's inventories (CraftBukkit's CraftInventoryCustom and the player's own).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            if (item == null)
                throw new IllegalArgumentException("Item cannot be null");
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                ItemStack present = items[slot];
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    items[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++)
            copy[i] = items[i];
        return copy;
    }

    @Override
    public synchronized void setContents(ItemStack[] contents) {
        if (contents.length > items.length)
            throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++)
            setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public synchronized void clear(int index) {
        items[index] = null;
    }

    @Override
    public List<HumanEntity> getViewers() {
        synchronized (viewers) {
            return new ArrayList<>(viewers);
        }
    }

    void addViewer(HumanEntity viewer) {
        synchronized (viewers) {
            if (!viewers.contains(viewer))
                viewers.add(viewer);
        }
    }

    void removeViewer(HumanEntity viewer) {
        synchronized (viewers) {
            viewers.remove(viewer);
        }
    }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null)
                return i;
        }
        return -1;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        // Iterates a snapshot taken here, so later slot changes are not seen and set() does not
        // write back, unlike the server's inventory iterator, which reads and writes the slots
        // themselves.
        return Arrays.asList(getContents()).iterator();
    }

    // The listing lines printed for a player viewing this inventory.
    synchronized List<String> listing(String playerName) {
        List<String> lines = new ArrayList<>();
        lines.add(playerName + " inv \"" + title + "\" size " + items.length);
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType() == Material.AIR)
                continue;
            StringBuilder line = new StringBuilder(playerName + " inv [" + i + "] " + item.getType() + " x" + item.getAmount());
            org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
            line.append(" \"").append(meta != null && meta.hasDisplayName() ? meta.getDisplayName() : "").append('"');
            if (meta != null && meta.hasLore()) {
                for (String lore : meta.getLore())
                    line.append(" | ").append(lore);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
