// Stand-in for the Bukkit API: org.bukkit.event.inventory.InventoryType.
package org.bukkit.event.inventory;

public enum InventoryType {
    /**
     * Bukkit defines many more inventory types than these three.
     */
    CHEST(27, "Chest"), ANVIL(3, "Repairing"), PLAYER(36, "Player");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() {
        return size;
    }

    public String getDefaultTitle() {
        return title;
    }
}
