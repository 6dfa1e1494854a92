// Stand-in for the Bukkit API: org.bukkit.entity.EntityType.
package org.bukkit.entity;

/**
 * Only two constants, unlike Bukkit, which lists every entity type; valueOf of any other name
 * throws here.
 */
public enum EntityType {
    VILLAGER, PLAYER
}
