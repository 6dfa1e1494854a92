package com.valtazo.pagedinventories.handlers;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Told of every click above the navigation row of an open page. The click is already cancelled.
 */
public abstract class PagedInventoryClickHandler {

    /**
     * Called while the click event is being handled, after it was cancelled. The same handlers are
     * called for clicks on every page of the inventory.
     */
    public abstract void handle(Handler handler);

    /**
     * One click in a page.
     */
    public static class Handler {

        private final Player player;
        private final InventoryClickEvent event;

        public Handler(Player player, InventoryClickEvent event) {
            this.player = player;
            this.event = event;
        }

        public ItemStack getCurrentItem() {
            return event.getCurrentItem();
        }

        public Player getPlayer() {
            return player;
        }

        public InventoryClickEvent getEvent() {
            return event;
        }

        /**
         * @return the raw slot clicked, which is the slot in the page
         */
        public int getSlot() {
            // Clicks outside the page are filtered out before handlers run, so the raw slot is
            // always a slot of the page.
            return event.getRawSlot();
        }

    }

}
