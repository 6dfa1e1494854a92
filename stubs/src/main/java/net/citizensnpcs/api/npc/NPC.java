// Stand-in for Citizens: net.citizensnpcs.api.npc.NPC.
package net.citizensnpcs.api.npc;

import net.citizensnpcs.api.ai.GoalController;
import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;

public interface NPC {

    int getId();

    String getName();

    GoalController getDefaultGoalController();

    void setProtected(boolean isProtected);

    boolean isProtected();

    <T extends Trait> T getTrait(Class<T> trait);

    boolean spawn(Location location);

    boolean isSpawned();

    Location getStoredLocation();

    MetadataStore data();
}
