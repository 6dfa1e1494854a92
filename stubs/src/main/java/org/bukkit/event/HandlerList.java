// Stand-in for the Bukkit API: org.bukkit.event.HandlerList (the listeners of one event class).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private RegisteredListener[] baked;

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /**
     * Registering a listener that is already in the list adds it a second time here, so it is
     * called twice per event; Bukkit instead throws IllegalStateException for a listener already
     * registered at that priority.
     */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        baked = null;
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (listeners.remove(listener))
            baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin().equals(plugin)))
            baked = null;
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(l -> l.getListener().equals(listener)))
            baked = null;
    }

    // Sorted by priority, LOWEST first, in registration order within one priority.
    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            List<RegisteredListener> sorted = new ArrayList<>(listeners);
            sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
            baked = sorted.toArray(new RegisteredListener[0]);
        }
        return baked;
    }

    public static void unregisterAll() {
        for (HandlerList list : lists()) {
            synchronized (list) {
                list.listeners.clear();
                list.baked = null;
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : lists())
            list.unregister(plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : lists())
            list.unregister(listener);
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        return lists();
    }

    private static ArrayList<HandlerList> lists() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }
}
