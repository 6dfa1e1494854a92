// Stand-in for the Bukkit API: org.bukkit.inventory.ItemStack.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /**
     * The damage argument is ignored in this stub, unlike Bukkit, whose ItemStack keeps it as the
     * durability.
     */
    public ItemStack(Material type, int amount, short damage) {
        this(type, amount);
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR)
            return null;
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !((StandInItemMeta) meta).isEmpty();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null)
            return false;
        if (other == this)
            return true;
        return type == other.type && hasItemMeta() == other.hasItemMeta()
                && (!hasItemMeta() || meta.equals(other.meta));
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ItemStack))
            return false;
        ItemStack other = (ItemStack) obj;
        return amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
