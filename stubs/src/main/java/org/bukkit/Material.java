// Stand-in for the Bukkit API: org.bukkit.Material (the 1.12 names the plugin uses).
package org.bukkit;

public enum Material {
    AIR, STONE, EMERALD, PAPER, DIAMOND, BOOK, BOOK_AND_QUILL, ARROW, BARRIER, STAINED_GLASS_PANE,
    SIGN, SIGN_POST, WALL_SIGN, GOLD_INGOT, IRON_INGOT, REDSTONE, ANVIL, CHEST, NAME_TAG, SKULL_ITEM;

    /**
     * BOOK_AND_QUILL gives 64 here; Bukkit gives 1.
     */
    public int getMaxStackSize() {
        return this == SIGN ? 16 : 64;
    }
}
