// Stand-in for the ACF command framework (relocated): the Paper flavour of the command manager (same as Bukkit's here).
package com.valtazo.stocks.acf;

import org.bukkit.plugin.Plugin;

public class PaperCommandManager extends BukkitCommandManager {

    public PaperCommandManager(Plugin plugin) {
        super(plugin);
    }
}
