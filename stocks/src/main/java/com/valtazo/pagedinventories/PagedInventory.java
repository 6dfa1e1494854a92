package com.valtazo.pagedinventories;

import com.valtazo.pagedinventories.handlers.PagedInventoryClickHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Every page holds its own copies of the navigation items. Clicks go through a snapshot of the
 * handler list, so adding a handler during a click doesn't change that click's loop.
 */
public class PagedInventory implements IPagedInventory {

    /**
     * The indexes in the navigation row of the previous page, close and next page items.
     */
    public static final int PREVIOUS_INDEX = 0;
    public static final int CLOSE_INDEX = 4;
    public static final int NEXT_INDEX = 8;
    public static final int ROW_SIZE = 9;

    private final PagedInventoryRegistrar registrar;
    private final ItemStack[] navigationRow;
    private final List<Inventory> pages = new ArrayList<>();
    private final List<PagedInventoryClickHandler> handlers = new CopyOnWriteArrayList<>();

    public PagedInventory(PagedInventoryRegistrar registrar, ItemStack[] navigationRow) {
        if (registrar == null)
            throw new IllegalArgumentException("registrar cannot be null");

        if (navigationRow == null || navigationRow.length != ROW_SIZE)
            throw new IllegalArgumentException("navigationRow must hold " + ROW_SIZE + " items");

        this.registrar = registrar;
        // The copy keeps later changes to the caller's array out of pages added afterwards and out
        // of handleClick's null checks.
        this.navigationRow = navigationRow.clone();
    }

    @Override
    public void addPage(Inventory page) {
        if (page == null)
            throw new IllegalArgumentException("page cannot be null");

        // At least 18 slots: one row of content and the navigation row. A size of 27 is accepted,
        // 20 isn't.
        if (page.getSize() < ROW_SIZE * 2 || page.getSize() % ROW_SIZE != 0)
            throw new IllegalArgumentException("A page needs whole rows and at least one row above the navigation row");

        // For a 54-slot page the navigation row is slots 45 to 53.
        int firstSlot = page.getSize() - ROW_SIZE;

        for (int i = 0; i < ROW_SIZE; i++) {
            ItemStack item = navigationRow[i];
            // Each slot gets its own clone, so changing one page's item doesn't touch the others.
            page.setItem(firstSlot + i, item == null ? null : item.clone());
        }

        pages.add(page);
    }

    @Override
    public void addHandler(PagedInventoryClickHandler handler) {
        if (handler == null)
            throw new IllegalArgumentException("handler cannot be null");

        handlers.add(handler);
    }

    @Override
    public void open(Player player) {
        open(player, 0);
    }

    @Override
    public void open(Player player, int page) {
        Inventory inventory = getPage(page);
        // Opening may close the page the player had open, which makes the registrar forget it, so
        // the new page is registered afterwards.
        player.openInventory(inventory);
        registrar.register(player.getUniqueId(), this, page);
    }

    @Override
    public PageModifier getPageModifier(int page) {
        return new PageModifier(getPage(page));
    }

    @Override
    public int getSize() {
        return pages.size();
    }

    Inventory getPage(int page) {
        if (page < 0 || page >= pages.size())
            throw new IndexOutOfBoundsException("Page " + page + " doesn't exist, there are " + pages.size() + " pages");

        return pages.get(page);
    }

    /**
     * Handles a click in the given page, which the player has open: every click is cancelled, the
     * navigation items turn the page or close it, and clicks above the navigation row go to the
     * handlers.
     */
    void handleClick(InventoryClickEvent event, int page) {
        // Cancelling comes first, so no item moves even when the click is ignored below.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player))
            return;

        Player player = (Player) event.getWhoClicked();
        int size = getPage(page).getSize();
        int rawSlot = event.getRawSlot();

        // Raw slots from size upward are the player's own inventory under the page.
        if (rawSlot < 0 || rawSlot >= size)
            return; //Outside the window or in the player's own inventory

        int firstNavigationSlot = size - ROW_SIZE;

        if (rawSlot < firstNavigationSlot) {
            PagedInventoryClickHandler.Handler handler = new PagedInventoryClickHandler.Handler(player, event);

            for (PagedInventoryClickHandler clickHandler : handlers) {
                clickHandler.handle(handler);
            }

            return;
        }

        int index = rawSlot - firstNavigationSlot;

        // An empty navigation slot does nothing. So does previous on the first page and next on
        // the last.
        if (navigationRow[index] == null)
            return;

        // Opening and closing inventories is put off to the next tick, so it doesn't happen while
        // the click event is still being handled.
        if (index == PREVIOUS_INDEX && page > 0) {
            runLater(player, () -> open(player, page - 1));
        } else if (index == NEXT_INDEX && page < pages.size() - 1) {
            runLater(player, () -> open(player, page + 1));
        } else if (index == CLOSE_INDEX) {
            runLater(player, player::closeInventory);
        }
    }

    private void runLater(Player player, Runnable runnable) {
        Bukkit.getScheduler().runTask(registrar.getPlugin(), () -> {
            // The player may have left before the next tick.
            if (player.isOnline())
                runnable.run();
        });
    }

}
