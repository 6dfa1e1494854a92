/*
 * Player command that creates a villager NPC through Citizens at the sender's location, but only
 * when stockbrokers are enabled. The NPC loses its default goals, is protected and turns toward
 * nearby players. It is then tagged with a persistent data flag.
 */
package com.valtazo.stocks.commands;

import com.valtazo.stocks.Stocks;
import com.valtazo.stocks.acf.BaseCommand;
import com.valtazo.stocks.acf.annotation.CommandAlias;
import com.valtazo.stocks.acf.annotation.CommandPermission;
import com.valtazo.stocks.acf.annotation.Description;
import com.valtazo.stocks.acf.annotation.Subcommand;
import com.valtazo.stocks.messages.MenuText;
import com.valtazo.stocks.messages.Messages;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.LookClose;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

@CommandAlias("stockbroker|stockbrokers")
@CommandPermission("stocks.brokers.*")
public class StockbrokerCommand extends BaseCommand {

    public static final String SPAWN_PERMISSION = "stocks.brokers.spawn";
    /**
     * The spawned NPC stores true under this key in its persistent data.
     */
    public static final String STOCKBROKER_DATA_KEY = "Stockbroker";

    @Subcommand("spawn")
    @CommandPermission(SPAWN_PERMISSION)
    @Description("Spawn a stockbroker")
    public void spawn(Player player) {
        if (!Stocks.isStockbrokersEnabled()) {
            player.sendMessage(Messages.STOCKBROKERS_DISABLED.toString());
            return;
        }

        NPC stockbroker = CitizensAPI.getNPCRegistry().createNPC(EntityType.VILLAGER,
                MenuText.STOCKBROKER.toString());
        // Clearing the default goal controller leaves the NPC with no built-in goals.
        stockbroker.getDefaultGoalController().clear();
        stockbroker.setProtected(true);
        LookClose lookClose = (LookClose) stockbroker.getTrait(LookClose.class);
        lookClose.lookClose(true);
        // With random look off, LookClose only turns the NPC toward nearby players.
        lookClose.setRandomLook(false);
        stockbroker.spawn(player.getLocation());
        // The flag is set after spawning and saved as persistent NPC data.
        stockbroker.data().setPersistent(STOCKBROKER_DATA_KEY, true);
    }

}
