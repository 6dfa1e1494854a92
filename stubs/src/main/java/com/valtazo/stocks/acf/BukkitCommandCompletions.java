// Stand-in for the ACF command framework (relocated): the registry of named tab completions ("@id").
package com.valtazo.stocks.acf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BukkitCommandCompletions {

    @FunctionalInterface
    public interface CommandCompletionHandler {
        Collection<String> getCompletions(BukkitCommandCompletionContext context);
    }

    private final Map<String, CommandCompletionHandler> handlers = new HashMap<>();

    BukkitCommandCompletions() {
        // Only the players completion is built in here, whereas ACF also registers others, such as
        // worlds.
        registerCompletion("players", context -> {
            List<String> names = new ArrayList<>();

            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }

            return names;
        });
    }

    public CommandCompletionHandler registerCompletion(String id, CommandCompletionHandler handler) {
        return handlers.put(normalize(id), handler);
    }

    CommandCompletionHandler getHandler(String id) {
        return handlers.get(normalize(id));
    }

    private static String normalize(String id) {
        String key = id.trim().toLowerCase(Locale.ROOT);
        return key.startsWith("@") ? key.substring(1) : key;
    }
}
