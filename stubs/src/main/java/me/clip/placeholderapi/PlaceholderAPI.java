// Stand-in for PlaceholderAPI: me.clip.placeholderapi.PlaceholderAPI (registry of expansions, resolves %id_params%).
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new HashMap<>();

    private PlaceholderAPI() {
    }

    public static synchronized boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase();
        if (EXPANSIONS.containsKey(id))
            return false;
        EXPANSIONS.put(id, expansion);
        return true;
    }

    public static synchronized boolean isRegistered(String identifier) {
        return EXPANSIONS.containsKey(identifier.toLowerCase());
    }

    // Drops the expansions that do not persist (as when PlaceholderAPI reloads); all = true drops every one.
    public static synchronized void unregisterAll(boolean all) {
        EXPANSIONS.values().removeIf(e -> all || !e.persist());
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            PlaceholderExpansion expansion;
            synchronized (PlaceholderAPI.class) {
                expansion = EXPANSIONS.get(matcher.group(1).toLowerCase());
            }
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
