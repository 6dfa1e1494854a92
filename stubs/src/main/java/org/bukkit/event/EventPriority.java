// Stand-in for the Bukkit API: org.bukkit.event.EventPriority (called in declaration order).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
